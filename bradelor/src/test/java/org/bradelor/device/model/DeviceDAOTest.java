/*
 * Runs DeviceDAO against a real HSQLDB database opened once for the whole class, so every test
 * shares the same tables and rows. Each test stores its own device types, rooms and instances
 * through the helpers device, room and add, then checks the lookups. The tests stay apart through
 * distinct device ids, room names and colour values, since their run order is not fixed and no
 * rows are removed between them.
 */
package org.bradelor.device.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bradelor.bundle.database.DatabaseActivator;
import org.bradelor.bundle.database.DatabaseServiceProvider;
import org.bradelor.bundle.device.DeviceInstance;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The device lookups of DeviceDAO over HSQLDB, connected as DatabaseActivator connects it: by
 * type and room, by page, and by several properties; a device's types.
 */
public class DeviceDAOTest {

	private static DeviceDAO s_dao;

	@BeforeClass
	public static void connect() throws Exception {
		// DatabaseActivator.log needs the bundle's context; this one offers no LogService.
		Field context = DatabaseActivator.class.getDeclaredField("m_context");
		// The field is private and static, hence setAccessible and the null target; the proxy
		// answers every BundleContext call with null.
		context.setAccessible(true);
		context.set(null, Proxy.newProxyInstance(DeviceDAOTest.class.getClassLoader(),
				new Class[] {BundleContext.class}, (proxy, method, args) -> null));
		// Deletes table files an earlier run may have left in the working directory, so the
		// lookups see only this run's rows.
		for (String csv : new String[] {"device.csv", "devicetype.csv", "devicetypes.csv", "devinst.csv",
				"deviceprops.csv", "rooms.csv"}) {
			new File(csv).delete();
		}
		// A time-based prefix gives each run its own database files; it is set before connect, and
		// openAccess follows connect because DAO calls wait while access is closed.
		DatabaseServiceProvider.setFileNamePrefix("devices" + System.currentTimeMillis());
		DatabaseServiceProvider.connect();
		DatabaseServiceProvider.openAccess();
		s_dao = new DeviceDAO();
	}

	@AfterClass
	public static void shutdown() throws Exception {
		DatabaseServiceProvider.shutdown(true);
	}

	/** Stores a device of a type of its own, both named by id; returns the type's id. */
	private static String device(String id) {
		DeviceType t = new DeviceType();
		t.setId(id + ".type");
		t.setType(id + " type");
		DeviceInfo info = new DeviceInfo();
		info.setId(id);
		info.setName(id);
		info.addType(t);
		s_dao.saveDeviceInfo(info);
		// The type id is the device id plus ".type", e.g. "filter.lamp" gives "filter.lamp.type";
		// lookups use this type id, while instances are added under the device id.
		return t.getId();
	}

	private static int room(String name) {
		Room r = new Room();
		r.setName(name);
		s_dao.addRoom(r);
		// The new key is found by scanning the stored rooms for the name; with two rooms of one
		// name, the first listed wins.
		for (Iterator i = s_dao.getRooms().iterator(); i.hasNext();) {
			Room found = (Room) i.next();
			if (found.getName().equals(name)) {
				return found.getId();
			}
		}
		throw new AssertionError("room " + name + " not stored");
	}

	private static void add(String name, String deviceId, int roomId, String colour) {
		DeviceInstance inst = new DeviceInstance();
		inst.setName(name);
		inst.setDeviceId(deviceId);
		inst.setRoomId(roomId);
		inst.setProperty("colour", colour);
		s_dao.addDeviceInstance(inst);
	}

	private static List names(List insts) {
		List names = new ArrayList();
		for (Iterator i = insts.iterator(); i.hasNext();) {
			names.add(((DeviceInstance) i.next()).getName());
		}
		return names;
	}

	private static List list(String... names) {
		List l = new ArrayList();
		for (String n : names) {
			l.add(n);
		}
		return l;
	}

	@Test
	public void instancesFilteredByTypeAndRoom() {
		String lamp = device("filter.lamp");
		String dimmer = device("filter.dimmer");
		int kitchen = room("Kitchen");
		int hall = room("Hall");
		add("k-lamp", "filter.lamp", kitchen, "white");
		add("h-lamp", "filter.lamp", hall, "white");
		add("k-dimmer", "filter.dimmer", kitchen, "white");

		assertEquals(list("k-lamp"), names(s_dao.getDeviceInstancesByTypeAndRoom(new String[] {lamp}, kitchen)));
		assertEquals(list("k-lamp"), names(s_dao.getDeviceInstancesByTypeAndRoom(lamp, kitchen)));
		// Results come back in name order, so h-lamp precedes k-lamp although k-lamp was added
		// first.
		assertEquals(list("h-lamp", "k-lamp"), names(s_dao.getDeviceInstancesByType(new String[] {lamp})));
		// A room id of -1 applies no room filter: both types' instances from every room are
		// returned.
		assertEquals(list("h-lamp", "k-dimmer", "k-lamp"),
				names(s_dao.getDeviceInstancesByTypeAndRoom(new String[] {lamp, dimmer}, -1)));
		assertEquals(1, s_dao.getDeviceCountByTypeAndRoom(new String[] {lamp}, hall));
		assertEquals(list(), names(s_dao.getDeviceInstancesByTypeAndRoom(new String[] {dimmer}, hall)));
	}

	@Test
	public void pagesOfInstancesInNameOrder() {
		String[] blinds = {device("paged.blind")};
		int cellar = room("Cellar");
		// The names are added out of order, so the pages below show sorting by name, not by
		// insertion.
		for (String n : new String[] {"p-e", "p-c", "p-a", "p-d", "p-b"}) {
			add(n, "paged.blind", cellar, "grey");
		}

		// Page size 2 with pages counted from 0: page 0 holds p-a and p-b, page 1 holds p-c and
		// p-d, and page 2 holds only p-e.
		assertEquals(list("p-a", "p-b"), names(s_dao.getDeviceInstancesByTypeAndRoom(blinds, cellar, 2, 0)));
		assertEquals(list("p-c", "p-d"), names(s_dao.getDeviceInstancesByTypeAndRoom(blinds, cellar, 2, 1)));
		assertEquals(list("p-e"), names(s_dao.getDeviceInstancesByType(blinds, 2, 2)));
		assertEquals(5, s_dao.getDeviceCountByType(blinds));
	}

	@Test
	public void severalPropertiesLookupReturnsEveryMatch() {
		device("props.lamp");
		add("red one", "props.lamp", 0, "red");
		add("red two", "props.lamp", 0, "red");
		add("blue", "props.lamp", 0, "blue");
		Map red = new Hashtable();
		red.put("colour", "red");

		assertEquals(list("red one", "red two"), names(s_dao.getDeviceInstancesByProperties(red)));
	}

	@Test
	public void typeAddedAgainIsStoredOnceAndFoundByAnEqualType() {
		String type = device("typed.lamp");
		DeviceInfo info = s_dao.getDeviceInfoWithType("typed.lamp");
		DeviceType same = new DeviceType();
		same.setId(type);
		// The added type carries only the stored type's id and no type name.
		info.addType(same);
		s_dao.saveDeviceInfo(info);

		Set types = s_dao.getDeviceInfoWithType("typed.lamp").getTypes();
		// The type is stored once, and contains succeeds for the id-only type, so equality here
		// rests on the id.
		assertEquals(1, types.size());
		assertTrue(types.contains(same));
	}
}
