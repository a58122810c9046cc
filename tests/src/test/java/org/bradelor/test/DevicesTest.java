/*
 * Tests the device-management part of a running gateway through its HTTP pages and, by reflection,
 * through the static services of the devices bundle. Once per class, the manage property of
 * org.bradelor.bundle.device is set and the devices bundle restarted, so DevicesActivator starts
 * with it set. Afterwards the property is removed and the bundle restarted again. The helpers add
 * devices through /adddevice, look up instance ids in the XML listing, drive GenericActionService
 * with a proxied request and read StateManager. Every test shares the one gateway, so devices
 * added by one test stay for the next, and each test uses device names of its own so that
 * instanceId finds exactly the device it added.
 */
package org.bradelor.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;

/**
 * The device manager pages as DevicesActivator registers them when org.bradelor.bundle.device/manage
 * is set, GenericActionService and StateManager on the virtual devices, the floorplan, and the
 * serial port list of the comm bundle.
 */
public class DevicesTest {

	/**
	 * Symbolic name of the devices bundle; types loaded or created through it are the ones its own
	 * code sees.
	 */
	private static final String DEVICES = "org.bradelor.bradelor";
	/**
	 * Driver class names that double as the device ids of the two virtual devices.
	 */
	private static final String BINARY = "org.bradelor.bundle.device.VirtualBinaryDriver";
	private static final String LEVEL = "org.bradelor.bundle.device.VirtualLevelDriver";
	private static final String VIRTUAL_TYPE = "org.bradelor.driverinterfaces.VirtualDriver";

	private static Gateway g;

	/**
	 * The property only takes effect when the activator starts, hence the restart right after
	 * setting it.
	 */
	@BeforeClass
	public static void manage() throws Exception {
		g = Gateway.get();
		g.setConfig("org.bradelor.bundle.device", "manage", "true");
		g.restart(DEVICES);
	}

	@AfterClass
	public static void unmanage() throws Exception {
		// Removing the property and restarting puts the devices bundle back as it started, for the
		// tests that run after this class.
		g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "removeProperty",
				"org.bradelor.bundle.device", "manage");
		g.restart(DEVICES);
	}

	/** Adds a device through the last step of /adddevice; returns the answer. */
	private static HttpResponse<String> add(String deviceId, String name, String roomId) throws Exception {
		// action -4 is the final step, so the device is created in one post; "0" is the room id.
		return g.post("/adddevice", "action", "-4", "dev.devtype", VIRTUAL_TYPE, "dev.deviceid", deviceId,
				"dev.addprops", "true", "inst.name", name, "inst.roomid", roomId);
	}

	/** The id of the device instance of that name, from /devices?list=instances. */
	private static String instanceId(String name) throws Exception {
		// Takes the id element that sits just before the name element, whitespace allowed between
		// them; Pattern.quote makes a name with regex characters match literally. Example:
		// "<id>17</id>\n<name>Gate lamp</name>" gives "17" for "Gate lamp".
		Matcher m = Pattern.compile("<id>([^<]+)</id>\\s*<name>" + Pattern.quote(name) + "</name>")
				.matcher(g.get("/devices?list=instances").body());
		assertTrue(name + " listed", m.find());
		return m.group(1);
	}

	/** GenericActionService.performControlAction with a request carrying these parameters. */
	private static void control(int action, String... nameValues) throws Exception {
		// nameValues alternates name, value; an odd count would throw
		// ArrayIndexOutOfBoundsException. control(-6, "devid", fan, "level", "42") gives
		// {devid=fan, level=42}.
		Map<String, String> params = new HashMap<>();
		for (int i = 0; i < nameValues.length; i += 2) {
			params.put(nameValues[i], nameValues[i + 1]);
		}
		// The interface is loaded through the devices bundle so the proxy has the same Class as
		// the parameter of performControlAction; a copy from the test's own class path would be a
		// different type.
		Class<?> type = g.load(DEVICES, "javax.servlet.http.HttpServletRequest");
		// Only getParameter is answered; every other request method returns null, so an action
		// that calls a method with a primitive result would fail with a NullPointerException from
		// the proxy.
		Object request = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : null);
		g.callStatic(DEVICES, "org.bradelor.bundle.device.GenericActionService", "performControlAction", action, request);
	}

	/** {state, value} that StateManager keeps for an instance. */
	private static int[] state(String instId) throws Exception {
		Object mgr = g.callStatic(DEVICES, "org.bradelor.statemanager.StateManager", "getInstance");
		Object s = Gateway.call(mgr, "getState", instId);
		assertNotNull("state of " + instId, s);
		// Returns {state, value}; the casts assume both getters return int.
		return new int[] {(Integer) Gateway.call(s, "getState"), (Integer) Gateway.call(s, "getValue")};
	}

	@Test
	public void virtualDevicesAddedThroughAddDeviceAreListed() throws Exception {
		// Posting only the device type gives the list of devices of that type, whose option values
		// are the driver class names.
		HttpResponse<String> page = g.post("/adddevice", "dev.devtype", VIRTUAL_TYPE);
		assertTrue(page.body().contains("value=\"" + BINARY + "\">Virtual On/Off Device"));
		assertTrue(page.body().contains("value=\"" + LEVEL + "\">Virtual Level Device"));

		assertTrue(add(BINARY, "Porch light", "0").body().contains("Device added successfully."));
		assertTrue(add(LEVEL, "Hall heater", "0").body().contains("Device added successfully."));

		String list = g.get("/devicemanager").body();
		assertTrue(list.contains("Porch light") && list.contains("Virtual On/Off Device"));
		assertTrue(list.contains("Hall heater") && list.contains("Virtual Level Device"));
		String xml = g.get("/devices?instid=" + instanceId("Hall heater")).body();
		assertTrue(xml.contains("<deviceId>" + LEVEL + "</deviceId>"));
	}

	@Test
	public void deviceWithoutNameIsRefused() throws Exception {
		// An empty name must be refused, and no unnamed instance may be left in the listing.
		HttpResponse<String> page = add(BINARY, "", "0");
		assertTrue(page.body().contains("Please enter a name for this device"));
		assertFalse(page.body().contains("Device added successfully."));
		assertFalse(g.get("/devices?list=instances").body().contains("<name></name>"));
	}

	@Test
	public void virtualDevicesControlledThroughGenericActionService() throws Exception {
		add(BINARY, "Gate lamp", "0");
		add(LEVEL, "Fan speed", "0");
		String lamp = instanceId("Gate lamp");
		String fan = instanceId("Fan speed");

		// The expected pairs are fixed by this test: on the lamp, -1 leads to state 1 and a
		// following -4 to state 2.
		control(-1, "devid", lamp);
		assertEquals(1, state(lamp)[0]);
		control(-4, "devid", lamp);
		assertEquals(2, state(lamp)[0]);
		// -6 sets the value from the level parameter, and the edit page shows it as a percentage.
		control(-6, "devid", fan, "level", "42");
		assertEquals(42, state(fan)[1]);
		assertTrue(g.get("/editdevice?dev.instid=" + fan).body().contains("Level 42%"));
		// On the level device -4 leads to {1, 100} and -2 to {2, 0}, state and value together.
		control(-4, "devid", fan);
		assertArrayEquals(new int[] {1, 100}, state(fan));
		control(-2, "devid", fan);
		assertArrayEquals(new int[] {2, 0}, state(fan));
	}

	@Test
	public void deviceEditedAndRemovedWithItsDriverTold() throws Exception {
		// a driver of the test's own that records what it is told
		Class<?> driverType = g.load(DEVICES, "org.bradelor.bundle.device.BradeLorDriver");
		Class<?> infoType = g.load(DEVICES, "org.bradelor.device.model.DeviceInfo");
		// The DeviceInfo names the BradeLorDriver interface as its driver, the same name the proxy
		// is registered under below, and borrows the virtual binary device's helper.
		Object info = g.create(DEVICES, infoType.getName());
		Gateway.call(info, "setId", "test.RecordingDevice");
		Gateway.call(info, "setName", "Recording Device");
		Gateway.call(info, "setDriverName", driverType.getName());
		Gateway.call(info, "setHelperName", BINARY + "HTML");
		Object infos = Array.newInstance(infoType, 1);
		Array.set(infos, 0, info);
		List<Object> removed = new ArrayList<>();
		// The proxy hands out the one info, records each instance passed to removeDevice and
		// answers doTest with a marker that the -6 page must show.
		Object driver = Proxy.newProxyInstance(driverType.getClassLoader(), new Class<?>[] {driverType},
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getDeviceInfo": return infos;
					case "removeDevice": removed.add(args[0]); return null;
					case "canTest": return false;
					case "doTest": return "<p>Checked</p>";
					default: return null;
					}
				});
		// Registered through the framework's own bundle context, and unregistered in finally so no
		// later test sees this device type.
		ServiceRegistration reg = g.framework().getBundleContext()
				.registerService(driverType.getName(), driver, null);
		try {
			add("test.RecordingDevice", "Recorder", "0");
			String id = instanceId("Recorder");

			// -4 on /editdevice saves the new name and answers with the device list.
			String list = g.post("/editdevice", "action", "-4", "dev.instid", id, "inst.name", "Recorder 2",
					"inst.roomid", "0").body();
			assertTrue(list.contains("Recorder 2"));
			assertTrue(g.get("/editdevice?action=-6&dev.instid=" + id).body().contains("<p>Checked</p>"));

			// -3 removes the instance; the driver must have been told exactly once, with this
			// instance.
			list = g.get("/editdevice?action=-3&dev.instid=" + id).body();
			assertFalse(list.contains("Recorder 2"));
			assertEquals(1, removed.size());
			assertEquals(id, Gateway.call(removed.get(0), "getId"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void deviceWithoutItsDriverEditedSkippedAndShownOnTheFloorplan() throws Exception {
		// a device whose info names a driver that is not registered
		Class<?> driverType = g.load(DEVICES, "org.bradelor.bundle.device.BradeLorDriver");
		Class<?> infoType = g.load(DEVICES, "org.bradelor.device.model.DeviceInfo");
		// The real TYPE_BINARY object is used so that the performAllAction call below, which is
		// given this type's id, covers the driverless device as well.
		Object binary = g.load(DEVICES, "org.bradelor.device.model.BasicDeviceTypes").getField("TYPE_BINARY").get(null);
		Object info = g.create(DEVICES, infoType.getName());
		Gateway.call(info, "setId", "test.DriverlessDevice");
		Gateway.call(info, "setName", "Driverless Device");
		Gateway.call(info, "setDriverName", "test.AbsentDriver");
		Gateway.call(info, "setHelperName", BINARY + "HTML");
		Gateway.call(info, "addType", binary);
		Object infos = Array.newInstance(infoType, 1);
		Array.set(infos, 0, info);
		// The proxy only supplies the info; no service is registered under test.AbsentDriver, so
		// the saved instance has a known device id but no driver.
		Object infoSource = Proxy.newProxyInstance(driverType.getClassLoader(), new Class<?>[] {driverType},
				(proxy, method, args) -> method.getName().equals("getDeviceInfo") ? infos : null);
		ServiceRegistration reg = g.framework().getBundleContext()
				.registerService(driverType.getName(), infoSource, null);
		// The instance is saved straight through DeviceManager rather than through /adddevice,
		// with the floorplan visibility property set.
		Object mgr = g.callStatic(DEVICES, "org.bradelor.bundle.device.DeviceManager", "getInstance");
		Object inst = g.create(DEVICES, "org.bradelor.bundle.device.DeviceInstance");
		Gateway.call(inst, "setName", "A driverless lamp");
		Gateway.call(inst, "setDeviceId", "test.DriverlessDevice");
		Gateway.call(inst, "setProperty", "dev.floorplan.vis", "on");
		Gateway.call(mgr, "saveDeviceInstance", inst);
		String id = (String) Gateway.call(inst, "getId");
		// The outer finally removes the instance even when an assertion fails; the inner one
		// unregisters the info source before the last checks, so those run with neither driver nor
		// info.
		try {
			try {
				add(BINARY, "Yard lamp", "0");
				// -7 on room 0 for binary devices must still turn Yard lamp on (state 1) although
				// one matching device has no driver.
				g.callStatic(DEVICES, "org.bradelor.bundle.device.GenericActionService", "performAllAction", -7, 0,
						new String[] {(String) Gateway.call(binary, "getId")});
				assertEquals(1, state(instanceId("Yard lamp"))[0]);

				assertTrue(g.get("/editdevice?action=-1&dev.instid=" + id).body()
						.contains("Edit Device - A driverless lamp"));
				assertTrue(g.get("/editdevice?action=-6&dev.instid=" + id).body().contains("Yard lamp"));
			} finally {
				// its info goes with the driver that brought it
				reg.unregister();
			}
			// With its info gone, the device must still appear in the HTML module's output and get
			// the floorplan's no-status answer.
			Object module = g.service("org.bradelor.bundle.html.HTMLModule");
			assertTrue(((String) Gateway.call(module, "getHTML", new HashMap<>(), null)).contains("A driverless lamp"));
			assertTrue(g.get("/devicefloorplan?action=4&devid=" + id).body().contains("No Status Info"));
		} finally {
			Gateway.call(mgr, "removeDeviceInstance", id);
		}
	}

	@Test
	public void driverTypesKeptWhenItsPropertiesChange() throws Exception {
		Class<?> driverType = g.load(DEVICES, "org.bradelor.bundle.device.BradeLorDriver");
		Object type = g.create(DEVICES, "org.bradelor.device.model.DeviceType");
		Gateway.call(type, "setId", "test.ChimeType");
		Gateway.call(type, "setType", "Chime");
		// The array takes the runtime class of the created object, the DeviceType as the devices
		// bundle loads it.
		Object types = Array.newInstance(type.getClass(), 1);
		Array.set(types, 0, type);
		Object driver = Proxy.newProxyInstance(driverType.getClassLoader(), new Class<?>[] {driverType},
				(proxy, method, args) -> method.getName().equals("getDeviceType") ? types : null);
		ServiceRegistration reg = g.framework().getBundleContext().registerService(driverType.getName(), driver, null);
		try {
			assertTrue(g.get("/devices?list=types").body().contains("<id>test.ChimeType</id>"));
			// Setting new properties fires a modified event for the registration; the driver's
			// type must stay listed after it.
			reg.setProperties(new Hashtable<String, Object>());
			assertTrue(g.get("/devices?list=types").body().contains("<id>test.ChimeType</id>"));
		} finally {
			reg.unregister();
		}
	}

	@Test
	public void devicesStartBeforeTheHttpService() throws Exception {
		Bundle devices = g.bundle(DEVICES);
		// Stopping first makes the hook below apply to a fresh start.
		devices.stop();
		// the HTTP service hidden from the devices bundle, as when it is not registered yet
		FindHook hide = (context, name, filter, all, refs) -> {
			// Empties the lookup result only for that bundle and only for the HttpService name, so
			// the other bundles still find it.
			if (context.getBundle() == devices && "org.osgi.service.http.HttpService".equals(name)) {
				refs.clear();
			}
		};
		ServiceRegistration reg = g.framework().getBundleContext().registerService(FindHook.class.getName(), hide, null);
		try {
			devices.start();
			// Without the HTTP service the bundle must still start and register the virtual binary
			// driver.
			assertEquals(Bundle.ACTIVE, devices.getState());
			assertNotNull(g.service(BINARY));
		} finally {
			reg.unregister();
			// Restarting after the hook is gone lets the bundle find the HTTP service again for
			// the later tests.
			g.restart(DEVICES);
		}
	}

	@Test
	public void roomAddedAndRemoved() throws Exception {
		String page = g.post("/editroom", "action", "1", "rm.name", "Attic").body();
		// DOTALL lets the match cross line breaks, and the lazy .*? takes the nearest rm.id after
		// the room's name cell.
		Matcher m = Pattern.compile("Attic</td>.*?rm\\.id=(\\d+)", Pattern.DOTALL).matcher(page);
		assertTrue(m.find());

		page = g.get("/editroom?action=2&rm.id=" + m.group(1)).body();
		assertFalse(page.contains("Attic"));
	}

	@Test
	public void uploadedFloorplanIsShownAndPositionsSaved() throws Exception {
		byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
		// Holds only while no floorplan has been uploaded to this gateway yet.
		assertTrue(g.get("/devicefloorplan").body().contains("No Floorplan"));
		add(BINARY, "Shed light", "0");
		String id = instanceId("Shed light");

		// Multipart upload with action 2; the page must then show the image and position inputs
		// named dev<id>.x.
		String page = g.upload("/devicefloorplan", "filename", "plan.gif", gif, "action", "2").body();
		assertTrue(page.contains("<img src=\"/skin/floorplan.gif\""));
		assertFalse(page.contains("No Floorplan"));
		assertTrue(page.contains("name=\"dev" + id + ".x\""));
		HttpResponse<byte[]> img = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest
				.newBuilder(java.net.URI.create(g.url("/skin/floorplan.gif"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		// The served image must have as many bytes as were uploaded, and the file must sit in the
		// work folder's default skin.
		assertEquals(gif.length, img.body().length);
		assertTrue(Files.exists(new File(g.work(), "skins/default/floorplan.gif").toPath()));

		// Saves position 120, 45 as visible; the page writes them back as doubles, 120.0 and 45.0.
		g.post("/devicefloorplan", "action", "1", "dev" + id + ".x", "120", "dev" + id + ".y", "45",
				"dev" + id + ".v", "true");
		page = g.get("/devicefloorplan").body();
		assertTrue(page.contains("dd.elements[\"" + id + "\"].moveTo(fpx+120.0, fpy+45.0);"));
		// Turning the device on makes its tooltip status, HTML-escaped inside the script, read On.
		control(-1, "devid", id);
		Object module = g.service("org.bradelor.bundle.html.HTMLModule");
		String html = (String) Gateway.call(module, "getHTML", new HashMap<>(), null);
		assertTrue(html.contains("return escape('&lt;p&gt;On&lt;/p&gt;');"));
		assertTrue(html.contains("src=\"/devscripts/wz_tooltip.js\""));
		assertEquals(200, g.get("/devscripts/wz_tooltip.js").statusCode());
		assertEquals(200, g.get("/devscripts/wz_dragdrop.js").statusCode());
	}

	@Test
	public void driversAndHelpersListed() throws Exception {
		String drivers = g.get("/devices?list=drivers").body();
		assertTrue(drivers.contains("<classname>" + BINARY + "</classname>"));
		assertTrue(drivers.contains("<classname>" + LEVEL + "</classname>"));
		// Drivers are listed with their method signatures as strings, here turnOn taking a
		// DeviceInstance.
		assertTrue(drivers.contains("<string>turnOn(org.bradelor.bundle.device.DeviceInstance)</string>"));
		String helpers = g.get("/devices?list=helpers").body();
		// Helper names are the driver class name with HTML appended.
		assertTrue(helpers.contains("<string>" + BINARY + "HTML</string>"));
		assertTrue(helpers.contains("<string>" + LEVEL + "HTML</string>"));
	}

	@Test
	public void serialPortsListed() throws Exception {
		assertEquals(Bundle.ACTIVE, g.bundle("org.bradelor.comm").getState());
		List<?> ports = (List<?>) g.callStatic("org.bradelor.comm", "org.bradelor.drivers.comm.CommPortDriver",
				"getComPorts");
		// Each listed port must exist as a file; an empty list passes.
		for (Object port : ports) {
			assertTrue(port + " exists", new File((String) port).exists());
		}
		// Only where /dev/ttyS0 can be read must it be in the list.
		if (new File("/dev/ttyS0").canRead()) {
			assertTrue(ports.contains("/dev/ttyS0"));
		}
	}

	@Test
	public void wholeDeviceStateKeptBesideANodeState() throws Exception {
		add(BINARY, "Porch sensor", "0");
		String id = instanceId("Porch sensor");
		Object mgr = g.callStatic(DEVICES, "org.bradelor.statemanager.StateManager", "getInstance");
		// Node 2 is set to state 1, then node -1 to state 2; the last argument is false in both
		// calls.
		Gateway.call(mgr, "setNodeState", id, 2, 1, false);
		Gateway.call(mgr, "setNodeState", id, -1, 2, false);

		Object whole = Gateway.call(mgr, "getNodeState", id, -1);
		assertEquals(-1, Gateway.call(whole, "getNodeId"));
		assertEquals(2, Gateway.call(whole, "getState"));
		// The -1 node keeps its own state 2 while node 2 keeps 1, so setting one does not
		// overwrite the other.
		assertEquals(1, Gateway.call(Gateway.call(mgr, "getNodeState", id, 2), "getState"));
	}
}
