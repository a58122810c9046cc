/*
 * Tests the xion pages that need a licence, served by registering their servlets directly.
 * servePagesBehindTheLicence registers the servlets, /scripts and the site menu before any test,
 * and checkLicenceAgain clears the menu and reruns the licence check afterwards, so later classes
 * see the unlicensed pages again. Helpers create rooms and devices through DeviceManager and pick
 * table rows and hour cells out of the page HTML. The page and room filters are kept in the shared
 * session, so allDevices resets them wherever a test needs every device listed.
 */
package org.bradelor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The XION pages behind the licence, registered as XIONActivator.setUpPages registers them: the
 * home page with its device controls, the timers, the preferences, the site menu and /scripts.
 */
public class XionPagesTest {

	static final String XION = "org.bradelor.xion";
	static final String DEV = "org.bradelor.bradelor";
	static final String EVT = "org.bradelor.event";

	static Gateway g;

	@BeforeClass
	public static void servePagesBehindTheLicence() throws Exception {
		g = Gateway.get();
		// "/" is registered last, taking over the address of the evaluation page.
		g.registerServlet("/timers", g.create(XION, "com.bradelor.xion.ShowTimersServlet"));
		g.registerServlet("/timeredit", g.create(XION, "com.bradelor.xion.EditTimerServlet"));
		g.registerServlet("/prefs", g.create(XION, "com.bradelor.xion.PrefsServlet"));
		g.registerServlet("/", g.create(XION, "com.bradelor.xion.HomePageServlet"));
		// The HTTP service is taken through the xion bundle's own context, so the default context
		// used with null below finds /scripts among that bundle's resources.
		BundleContext xion = g.bundle(XION).getBundleContext();
		Object http = xion.getService(xion.getServiceReference("org.osgi.service.http.HttpService"));
		Gateway.call(http, "registerResources", "/scripts", "com/bradelor/xion/scripts", null);
		Object menus = g.service("org.bradelor.bundle.html.MenuService");
		// Cleared first, so menu items are not added twice.
		Gateway.call(menus, "clearSiteWideMenus");
		String[][] items = {{"/", "Home"}, {"/timers", "Timers"}, {"/devicemanager", "Devices"}, {"/event", "Events"}, {"/prefs", "Preferences"}};
		for (int i = 0; i < items.length; i++) {
			// Each Anchor takes its address and text, and goes in at index i, in the order listed.
			Gateway.call(menus, "addSiteWideMenuItem", i, g.create("org.bradelor.utils", "org.bradelor.utils.html.Anchor", items[i][0], items[i][1]));
		}
	}

	/** Back to what a start with no licence serves: the licence check, as every hour. */
	@AfterClass
	public static void checkLicenceAgain() throws Exception {
		Gateway.call(g.service("org.bradelor.bundle.html.MenuService"), "clearSiteWideMenus");
		// Reruns the licence check with the xion bundle's context, as the hourly check would.
		g.callStatic(XION, "com.bradelor.xion.XIONActivator", "checkLicense", g.callStatic(XION, "com.bradelor.xion.XIONActivator", "getContext"));
	}

	static Object devices() throws Exception {
		return g.callStatic(DEV, "org.bradelor.bundle.device.DeviceManager", "getInstance");
	}

	static String unique(String name) {
		// Keeps six digits of the microseconds, e.g. nanoTime 123456789012345 gives 123456789012,
		// then 789012, so "Lamp 789012".
		return name + " " + (System.nanoTime() / 1000 % 1000000);
	}

	/** A new room's id. */
	static int room(String name) throws Exception {
		Object room = g.create(DEV, "org.bradelor.device.model.Room");
		Gateway.call(room, "setName", name);
		Gateway.call(devices(), "addRoom", room);
		// addRoom gives no id back, so the room is found again by name; the first room with that
		// name wins.
		for (Object r : (List<?>) Gateway.call(devices(), "getRooms")) {
			if (name.equals(Gateway.call(r, "getName"))) {
				return (Integer) Gateway.call(r, "getId");
			}
		}
		throw new AssertionError("room " + name);
	}

	/** Adds a device as the add device page does; returns its instance id. */
	static String addDevice(String driver, String name, int room) throws Exception {
		Object inst = g.create(DEV, "org.bradelor.bundle.device.DeviceInstance");
		Gateway.call(inst, "setDeviceId", driver);
		Map<String, String[]> form = new HashMap<>();
		form.put("inst.name", new String[] {name});
		form.put("inst.roomid", new String[] {String.valueOf(room)});
		// The driver's helper reads the form map, with one value per field, as the add device page
		// would.
		Gateway.call(Gateway.call(devices(), "getDeviceHelper", driver), "updateDeviceProperties", inst, form);
		Gateway.call(devices(), "saveDeviceInstance", inst);
		return (String) Gateway.call(inst, "getId");
	}

	/** The table row of the device named. */
	static String row(String page, String name) {
		// From the cell with the device's name to the next </tr>; a name not on the page fails the
		// assertion.
		int at = page.indexOf("<td>" + name + "</td>");
		assertTrue(page, at >= 0);
		return page.substring(at, page.indexOf("</tr>", at));
	}

	/** The cell of the row at this hour of the timers table. */
	static String hour(String row, int hour) {
		// Splitting on "<td" gives an empty piece, then the name cell, then the hours from 0, so
		// hour 7 is piece 9.
		return row.split("<td")[hour + 2];
	}

	static void allDevices() throws Exception {
		// Page -1 and room 0 are posted into the shared session so the next page lists every
		// device.
		g.post("/", "action", "setpage", "page", "-1");
		g.post("/", "action", "setroom", "room", "0");
	}

	@Test
	public void welcomePageListsTheSerialPortsWhileThereIsNoDevice() throws Exception {
		// Removes every device so the welcome page is shown in place of the device list.
		for (Object inst : (List<?>) Gateway.call(devices(), "getDeviceInstances")) {
			Gateway.call(devices(), "removeDeviceInstance", Gateway.call(inst, "getId"));
		}
		String page = g.get("/").body();
		assertTrue(page, page.contains("<h2>Welcome</h2>"));
		List<?> ports = (List<?>) g.callStatic("org.bradelor.comm", "org.bradelor.drivers.comm.CommPortDriver", "getComPorts");
		for (Object port : ports) {
			assertTrue(page.contains("<li>" + port + "</li>"));
		}
		// The no-ports message must appear exactly when the port list is empty.
		assertEquals(ports.isEmpty(), page.contains("No serial ports were found"));
	}

	@Test
	public void homePageSwitchesAVirtualDeviceSetsALevelAndFiltersByTypeAndRoom() throws Exception {
		String lampName = unique("Lamp");
		String dimmerName = unique("Dimmer");
		int hall = room(unique("Hall"));
		int attic = room(unique("Attic"));
		String lamp = addDevice("org.bradelor.bundle.device.VirtualBinaryDriver", lampName, hall);
		String dimmer = addDevice("org.bradelor.bundle.device.VirtualLevelDriver", dimmerName, attic);
		allDevices();

		String page = g.get("/").body();
		assertTrue(page.contains("href=\"/timers\">Timers</a>"));
		// The dimmer's control carries -6, the action value the level post below uses.
		assertTrue(row(page, dimmerName).contains("value=\"-6\""));
		// Action -1 must show the lamp On and action -2 Off.
		assertTrue(row(g.post("/", "action", "-1", "devid", lamp).body(), lampName).contains("<td>On"));
		assertTrue(row(g.post("/", "action", "-2", "devid", lamp).body(), lampName).contains("<td>Off"));
		assertTrue(row(g.post("/", "action", "-6", "devid", dimmer, "level", "40").body(), dimmerName).contains("level 40"));
		Object state = g.callStatic(DEV, "org.bradelor.statemanager.StateManager", "getInstance");
		// The posted level 40 must also be held by the StateManager.
		assertEquals(40, Gateway.call(Gateway.call(state, "getState", dimmer), "getValue"));

		// Page 1 lists the lamp and not the dimmer; the room filter that follows lists only the
		// dimmer.
		String appliances = g.post("/", "action", "setpage", "page", "1").body();
		assertTrue(appliances.contains(lampName));
		assertFalse(appliances.contains(dimmerName));
		g.post("/", "action", "setpage", "page", "-1");
		String attics = g.post("/", "action", "setroom", "room", String.valueOf(attic)).body();
		assertTrue(attics.contains(dimmerName));
		assertFalse(attics.contains(lampName));
		allDevices();
		assertTrue(g.get("/scripts/typesel.js").body().contains("function typeSel(sel)"));
	}

	@Test
	public void timerPairIsAddedSavedShownAtItsHoursOnItsDayAndRemoved() throws Exception {
		String name = unique("Porch");
		String lamp = addDevice("org.bradelor.bundle.device.VirtualBinaryDriver", name, 0);
		allDevices();
		// Today's date in the day/month/year form that the timer form is sent with.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(Calendar.getInstance().getTime());

		assertTrue(g.get("/timeredit?action=0&instId=" + lamp).body().contains("Add Timer - " + name));
		String timers = g.post("/timeredit", "action", "1", "instId", lamp,
				"ontim.timetype", "1", "ontim.timecond", "Exactly", "ontim.hours", "07", "ontim.minutes", "30",
				"offtim.timetype", "1", "offtim.timecond", "Exactly", "offtim.hours", "22", "offtim.minutes", "00",
				"ontim.datetype", "1", "ontim.date", today).body();
		String row = row(timers, name);
		assertTrue(hour(row, 7).contains("title=\"When the time is exactly 07:30\">On"));
		assertTrue(hour(row, 22).contains("title=\"When the time is exactly 22:00\">Off"));
		// Splitting on class="o gives one more piece than there are matches, so exactly two cells
		// may be marked.
		assertEquals(2, row.split("class=\"o").length - 1);

		String tomorrow = g.get("/timers?action=1").body();
		assertTrue(tomorrow.contains("href=\"/timers?action=2\""));
		assertFalse(row(tomorrow, name).contains("class=\"on\""));
		assertTrue(row(g.get("/timers?action=2").body(), name).contains("class=\"on\""));

		Object events = g.callStatic(EVT, "com.bradelor.bundle.event.EventService", "getInstance");
		// Exactly one event whose Turn On action targets this lamp must exist after the save.
		assertEquals(1, ((List<?>) Gateway.call(events, "getHomeEventListeners", true, 3, "Turn On", "inst.id", lamp)).size());
		// Action 2 removes the pair; afterwards no hour cell is marked and no Turn Off event for
		// the lamp remains.
		String removed = g.get("/timeredit?action=2&instId=" + lamp).body();
		assertFalse(row(removed, name).contains("class=\"o"));
		assertEquals(0, ((List<?>) Gateway.call(events, "getHomeEventListeners", true, 3, "Turn Off", "inst.id", lamp)).size());
	}

	@Test
	public void preferencesSaveTheLocationAndShowItsNextSunriseAndSunset() throws Exception {
		// Current values are kept and restored in finally, since the location is shared
		// configuration.
		String[] keys = {"latdegs", "latdir", "londegs", "londir"};
		String[] before = new String[keys.length];
		for (int i = 0; i < keys.length; i++) {
			before[i] = (String) g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "getProperty", "com.bradelor.event", keys[i]);
		}
		try {
			String page = g.post("/prefs", "action", "1", "latdegs", "51", "latdir", "north", "londegs", "3", "londir", "west").body();
			String sunTimes = "org.bradelor.utils.suntimes.SunTimesUtil";
			// 51 north and 3 west are passed as latitude 51.0 and longitude -3.0; the page must
			// show the same times.
			Object rise = g.callStatic("org.bradelor.utils", sunTimes, "getSunTime", true, -3.0, 51.0);
			Object set = g.callStatic("org.bradelor.utils", sunTimes, "getSunTime", false, -3.0, 51.0);
			assertTrue(page, page.contains("Next sunrise: " + rise + "</b>"));
			assertTrue(page.contains("Next sunset: " + set + "</b>"));
			assertTrue(page.contains("value=\"51\""));
			// A different sunrise from that at 0,0 shows the saved location was used.
			assertFalse(rise.toString().equals(g.callStatic("org.bradelor.utils", sunTimes, "getSunTime", true, 0.0, 0.0).toString()));

			// An empty latitude is refused, and the form keeps the 51 saved before.
			page = g.post("/prefs", "action", "1", "latdegs", "", "latdir", "north", "londegs", "3", "londir", "west").body();
			assertTrue(page, page.contains("You must give a longitude and latitude"));
			assertTrue(page.contains("value=\"51\""));

			// at a pole with no sunrise today the timers mark no hour as night
			String pole = g.callStatic("org.bradelor.utils", sunTimes, "getSunTime", true, 0.0, 89.9) == null ? "north" : "south";
			g.post("/prefs", "action", "1", "latdegs", "89.9", "latdir", pole, "londegs", "0", "londir", "east");
			allDevices();
			assertTrue(g.get("/timers").body().contains("Sunrise about 0:00"));
		} finally {
			// Each key goes back to its old value, or is removed if it had none.
			for (int i = 0; i < keys.length; i++) {
				if (before[i] == null) {
					g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "removeProperty", "com.bradelor.event", keys[i]);
				} else {
					g.setConfig("com.bradelor.event", keys[i], before[i]);
				}
			}
		}
	}
}
