/*
 * Tests events end to end: pages posted over HTTP, objects built and called inside the event
 * bundle, and Quartz triggers read back from the scheduler. Those triggers are kept under the
 * timer group and named by event id. The static helpers build an event listener, give it a trigger
 * and actions, save it through the event service and check that saving reports no errors.
 * EventDevicesTest reuses these helpers after setting g. A typical check saves a disabled target
 * event and an event whose action enables it, fires the second, then polls for the target.
 * Configuration changes are undone in finally blocks.
 */
package org.bradelor.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.hooks.service.FindHook;

/**
 * Events as the event part serves them: the event and event type pages, the time triggers and
 * their Quartz jobs, and the event part's restart.
 */
public class EventTest {

	static final String EVT = "org.bradelor.event";
	static final String PKG = "com.bradelor.bundle.event.";
	/**
	 * The Quartz group holding the event jobs. Each job's name is its event id as a string.
	 */
	static final String TIMER_GROUP = "org.bradelor.bundle.scheduler.timer";

	static Gateway g;

	@BeforeClass
	public static void gateway() throws Exception {
		g = Gateway.get();
	}

	/**
	 * The event pages, registered as XION registers them behind the licence, once no part is still
	 * starting (XION's start clears these aliases).
	 */
	static void servePages() throws Exception {
		// One thirty-second deadline shared by every bundle, not thirty seconds each. After it
		// runs out the servlets are registered anyway.
		long end = System.currentTimeMillis() + 30000;
		for (Bundle b : g.framework().getBundleContext().getBundles()) {
			while (b.getState() == Bundle.STARTING && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
		}
		// Registered only after the wait, so a part still starting cannot clear these aliases
		// afterwards.
		g.registerServlet("/event", g.create(EVT, PKG + "EventServlet"));
		g.registerServlet("/eventadd", g.create(EVT, PKG + "ViewEventServlet"));
		g.registerServlet("/eventtypes", g.create(EVT, PKG + "EventTypesServlet"));
	}

	static Object service() throws Exception {
		return g.callStatic(EVT, PKG + "EventService", "getInstance");
	}

	/**
	 * Short form used throughout this class and EventDevicesTest. It forwards to Gateway.call,
	 * which invokes the method by name on the target.
	 */
	static Object call(Object target, String method, Object... args) throws Exception {
		return Gateway.call(target, method, args);
	}

	static int id(Object o) throws Exception {
		return ((Integer) call(o, "getId")).intValue();
	}

	static String unique(String name) {
		// Appends the microsecond clock modulo one million, giving a suffix from 0 to 999999, so
		// repeated runs against the same store rarely collide.
		return name + " " + (System.nanoTime() / 1000 % 1000000);
	}

	/** A new enabled event with this trigger and trigger properties (key, value, ...), not yet saved. */
	static Object newEvent(String name, String trigger, String... props) throws Exception {
		Object listener = g.create(EVT, PKG + "HomeEventListener");
		call(listener, "setName", name);
		call(listener, "setEnabled", true);
		set(call(service(), "addNewTrigger", trigger, listener), props);
		return listener;
	}

	/** An event must have an action: one that plays a sound file that is not there. */
	static Object quiet(Object listener) throws Exception {
		// A sound file that does not exist lets the event save and run without playing anything.
		addAction(listener, "Play Sound", "filename", "none.wav");
		return listener;
	}

	static Object addAction(Object listener, String action, String... props) throws Exception {
		return set(call(service(), "addNewAction", action, listener), props);
	}

	static Object set(Object properties, String... props) throws Exception {
		// Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException on the
		// missing value.
		for (int i = 0; i < props.length; i += 2) {
			call(properties, "setProperty", props[i], props[i + 1]);
		}
		return properties;
	}

	/** Saves the event as the pages do and returns its id. */
	static int save(Object listener) throws Exception {
		java.util.List errors = new java.util.ArrayList();
		Object saved = call(service(), "saveListener", listener, errors);
		// Comparing the printed list to "[]" shows the save errors themselves in the failure
		// message.
		assertEquals("[]", errors.toString());
		return id(saved);
	}

	/** A disabled event that an Enable/Disable Event action can switch on. */
	static int target() throws Exception {
		// An hourly timer gives the target a valid trigger. It is saved disabled so the test can
		// watch for it to switch on.
		Object listener = quiet(newEvent(unique("Target"), "Every X Minutes", "tim.everyn", "60"));
		call(listener, "setEnabled", false);
		return save(listener);
	}

	/** Adds the action that enables the target event. */
	static void enables(Object listener, int target) throws Exception {
		addAction(listener, "Enable/Disable Event", "event.action.id", String.valueOf(target), "event.action.type", "on");
	}

	static boolean enabled(int eventId) throws Exception {
		return ((Boolean) call(call(service(), "getHomeEventListener", eventId), "isEnabled")).booleanValue();
	}

	/** Waits up to ten seconds for the event to be enabled. */
	static boolean becomesEnabled(int eventId) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms until the deadline. It returns a final fresh reading, so an enable
		// that lands just at the deadline still counts.
		while (!enabled(eventId) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return enabled(eventId);
	}

	static Object job(int eventId) throws Exception {
		// Quartz returns null when no trigger exists under this name and group. Tests use this to
		// check that an event is unscheduled.
		return call(g.service("org.quartz.Scheduler"), "getTrigger", String.valueOf(eventId), TIMER_GROUP);
	}

	static int conditionId(String name) throws Exception {
		return id(call(service(), "getEventCondition", name));
	}

	static int triggerId(String name) throws Exception {
		return id(call(service(), "getTrigger", name));
	}

	static int actionId(String name) throws Exception {
		return id(call(service(), "getEventAction", name));
	}

	@Test
	public void eventMadeOnThePagesIsListedDisabledEnabledAndRemoved() throws Exception {
		servePages();
		String name = unique("Porch");
		// Opens the add page for a new event (evtid=-1) before the multi-page posts that follow.
		g.get("/eventadd?evtid=-1");
		g.post("/eventadd", "evtname", name, "evtenabled", "on", "evttype", "1",
				"addtrig", "select", "trigger", String.valueOf(triggerId("Time Is")));
		g.post("/eventadd", "trig_tim.timetype", "1", "trig_tim.timecond", "Exactly", "trig_tim.hours", "07",
				"trig_tim.minutes", "30", "pageconds", "Conditions");
		g.post("/eventadd", "addcond.x", "1", "addcond.y", "1", "condition", String.valueOf(conditionId("Date Is")));
		g.post("/eventadd", "0_cond_tim.datetype", "3", "0_cond_tim.day1", "2", "0_cond_tim.day5", "32",
				"pageacts", "Actions");
		g.post("/eventadd", "addaction.x", "1", "addaction.y", "1", "action", String.valueOf(actionId("Play Sound")));
		String listed = g.post("/eventadd", "0_act_filename", "chime.wav", "save.x", "1", "save.y", "1").body();

		// Finds the saved event's id from a link whose text is exactly the event name.
		Matcher m = Pattern.compile("evtid=(\\d+)[^>]*>" + name + "<").matcher(listed);
		assertTrue(listed, m.find());
		int id = Integer.parseInt(m.group(1));
		// Everything before the "Disabled</h2>" heading is the enabled section of the list.
		String enabledPart = listed.substring(0, listed.indexOf("Disabled</h2>"));
		assertTrue(enabledPart.contains(name));
		assertTrue(listed.contains("When the time is exactly 07:30"));
		assertTrue(listed.contains("the day is a Monday, Friday"));
		assertTrue(listed.contains("play sound file chime.wav"));
		// Quartz cron fields are seconds, minutes, hours, day of month, month and day of week, so
		// this fires daily at 07:30:00.
		assertEquals("0 30 7 * * ?", call(job(id), "getCronExpression"));

		// action=3 without evt.enable is expected to move the event under the Disabled heading and
		// remove its job.
		String disabled = g.get("/event?action=3&evt.id=" + id).body();
		assertTrue(disabled.substring(disabled.indexOf("Disabled</h2>")).contains(name));
		assertNull(job(id));

		String enabled = g.get("/event?action=3&evt.id=" + id + "&evt.enable=yes").body();
		assertTrue(enabled.substring(0, enabled.indexOf("Disabled</h2>")).contains(name));
		assertNotNull(job(id));

		// action=1 is expected to delete the event, its listing and its job.
		String removed = g.get("/event?action=1&evt.type=1&evt.id=" + id).body();
		assertFalse(removed.contains(name));
		assertNull(call(service(), "getHomeEventListener", id));
		assertNull(job(id));
	}

	@Test
	public void eventWhoseTimeIsNotChosenYetIsListedWithoutATime() throws Exception {
		servePages();
		String name = unique("Hall");
		g.get("/eventadd?evtid=-1");
		g.post("/eventadd", "evtname", name, "evttype", "1", "addaction.x", "1", "addaction.y", "1",
				"action", String.valueOf(actionId("Play Sound")));
		g.post("/eventadd", "0_act_filename", "bell.wav", "addtrig", "select", "trigger", String.valueOf(triggerId("Time Is")));
		// A 200 response shows the list page renders an event whose Time Is trigger has no time
		// yet.
		HttpResponse<String> list = g.get("/event?action=2&evt.type=1");
		assertEquals(200, list.statusCode());
		assertTrue(list.body().contains(name));
	}

	@Test
	public void actionTabOfANewEventHoldsTheFirstActionAsItsAction() throws Exception {
		Object dialog = g.create(EVT, PKG + "EventTabDialog", "/eventadd");
		// Page 2 is the actions tab. A new event opened there is expected to hold exactly one
		// action and no conditions.
		call(dialog, "setCurrentPage", 2);
		call(dialog, "getEventDialog");
		Object listener = call(dialog, "getHomeEventListener");
		assertEquals(1, ((List) call(listener, "getMatchActions")).size());
		assertTrue(((List) call(listener, "getMatchConditions")).isEmpty());
	}

	@Test
	public void eventPartWithItsPagesOnStopsAndStartsWhenNoHttpServiceIsThere() throws Exception {
		Bundle evt = g.bundle(EVT);
		// This FindHook removes HttpService references from every service lookup made by the event
		// bundle. The bundle then restarts as if no HTTP service existed.
		ServiceRegistration hide = g.framework().getBundleContext().registerService(FindHook.class.getName(),
				(FindHook) (context, name, filter, all, refs) -> {
					if (context.getBundle().getBundleId() == evt.getBundleId()) {
						refs.removeIf(r -> Arrays.asList((String[]) r.getProperty("objectClass"))
								.contains("org.osgi.service.http.HttpService"));
					}
				}, null);
		// With manage set to true the event part tries to serve its pages, which is the case under
		// test.
		g.setConfig("com.bradelor.event", "manage", "true");
		try {
			evt.stop();
			evt.start();
			assertEquals(Bundle.ACTIVE, evt.getState());
		} finally {
			hide.unregister();
			g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "removeProperty", "com.bradelor.event", "manage");
			evt.start();
		}
	}

	@Test
	public void eventTypeIsMadeAndRemoved() throws Exception {
		servePages();
		String name = unique("Garden");
		String page = g.post("/eventtypes", "action", "2", "evt.type.name", name).body();
		// DOTALL lets the lazy match span lines between the type's name cell and its evet.type.id
		// link.
		Matcher m = Pattern.compile(name + "</td>.*?evet\\.type\\.id=(\\d+)", Pattern.DOTALL).matcher(page);
		assertTrue(page, m.find());
		String typeId = m.group(1);
		page = g.get("/event?action=2&evt.type=" + typeId).body();
		// The event list filtered by the new type must show that type as the selected option.
		assertTrue(page, Pattern.compile("value=\"" + typeId + "\"[^>]*selected[^>]*>" + name).matcher(page).find());

		Object timed = quiet(newEvent(unique("Lawn"), "Every X Minutes", "tim.everyn", "30"));
		call(timed, "setType", Integer.parseInt(typeId));
		int eventId = save(timed);
		assertNotNull(job(eventId));

		// Removing the type is expected to remove the events of that type as well, since the
		// event's job disappears.
		page = g.get("/eventtypes?action=4&evet.type.id=" + typeId).body();
		assertFalse(page.contains(name));
		assertNull(call(service(), "getEventType", Integer.parseInt(typeId)));
		assertNull(job(eventId));
	}

	@Test
	public void timeIsJobIsScheduledDailyAndRunsTheActionWhenItFires() throws Exception {
		int target = target();
		Object listener = newEvent(unique("Wake"), "Time Is", "tim.timetype", "1", "tim.timecond", "Exactly",
				"tim.hours", "6", "tim.minutes", "45");
		call(service(), "addNewCondition", "Date Is", listener);
		set(call(listener, "getPrimaryCondition"), "tim.datetype", "3", "tim.daymask", "127");
		enables(listener, target);
		int id = save(listener);

		Object job = job(id);
		assertEquals("0 45 6 * * ?", call(job, "getCronExpression"));
		Calendar next = Calendar.getInstance();
		// Quartz computes the next fire time in the JVM's default zone, which is also the zone of
		// this Calendar, so the hour and minute match the cron fields.
		next.setTime((Date) call(job, "getNextFireTime"));
		assertEquals(6, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(45, next.get(Calendar.MINUTE));

		assertFalse(enabled(target));
		// Fires the job now instead of waiting for 06:45. The enable action then runs, and
		// becomesEnabled polls for it.
		call(g.service("org.quartz.Scheduler"), "triggerJob", String.valueOf(id), TIMER_GROUP);
		assertTrue(becomesEnabled(target));
	}

	@Test
	public void everyXMinutesFiresOnEachMultipleOfTheMinutes() throws Exception {
		int id = save(quiet(newEvent(unique("Poll"), "Every X Minutes", "tim.everyn", "15")));
		Object job = job(id);
		// "0/15" in the minutes field fires at minutes 0, 15, 30 and 45 of every hour.
		assertEquals("0 0/15 * * * ?", call(job, "getCronExpression"));
		Date next = (Date) call(job, "getNextFireTime");
		// The next fire is at most fifteen minutes away and falls on a whole minute divisible by
		// 15, at second 0.
		assertTrue(next.getTime() - System.currentTimeMillis() <= 15 * 60000);
		Calendar cal = Calendar.getInstance();
		cal.setTime(next);
		assertEquals(0, cal.get(Calendar.MINUTE) % 15);
		assertEquals(0, cal.get(Calendar.SECOND));
	}

	static Date utc(int year, int month, int day, int hour, int minute) {
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.clear();
		// The month argument is one-based. Calendar counts months from zero, so month 6 becomes
		// Calendar index 5.
		cal.set(year, month - 1, day, hour, minute);
		return cal.getTime();
	}

	static void location(String latdegs, String latdir, String londegs, String londir) throws Exception {
		g.setConfig("com.bradelor.event", "latdegs", latdegs);
		g.setConfig("com.bradelor.event", "latdir", latdir);
		g.setConfig("com.bradelor.event", "londegs", londegs);
		g.setConfig("com.bradelor.event", "londir", londir);
	}

	static void assertNear(Date expected, Date actual) {
		// Sun times are accepted within two minutes either way.
		assertTrue(expected + " / " + actual, Math.abs(expected.getTime() - actual.getTime()) <= 2 * 60000);
	}

	/** A longitude on the equator where today's sunset is in the present minute. */
	static double sunsetNow() throws Exception {
		Calendar now = Calendar.getInstance();
		// Tries longitudes from -180.0 to 180.0 in tenths, 3601 candidates, at latitude 0. It
		// passes the same false flag the sunset SunTrigger is built with.
		for (int tenths = -1800; tenths <= 1800; tenths++) {
			Object set = g.callStatic("org.bradelor.utils", "org.bradelor.utils.suntimes.SunTimesUtil", "getSunTime",
					false, tenths / 10.0, 0.0);
			// Returns the first longitude whose computed hour and minute equal the current local
			// ones.
			if (call(set, "getHour").equals(now.get(Calendar.HOUR_OF_DAY)) && call(set, "getMinute").equals(now.get(Calendar.MINUTE))) {
				return tenths / 10.0;
			}
		}
		// Thrown when no longitude on the equator has sunset in the current minute.
		throw new AssertionError("no sunset at " + now.getTime());
	}

	@Test
	public void sunTriggerFiresAtTheDaysSunriseOrSunsetForTheLocation() throws Exception {
		try {
			// 51 N 0 W: midsummer sunrise 03:46 UTC, sunset 20:19 UTC
			location("51", "north", "0", "west");
			Object rise = g.create(EVT, PKG + "SunTrigger", "rise", "test", true);
			Object set = g.create(EVT, PKG + "SunTrigger", "set", "test", false);
			assertNear(utc(2024, 6, 21, 3, 46), (Date) call(rise, "getFireTimeAfter", utc(2024, 6, 21, 0, 0)));
			assertNear(utc(2024, 6, 22, 3, 46), (Date) call(rise, "getFireTimeAfter", utc(2024, 6, 21, 4, 0)));
			assertNear(utc(2024, 6, 21, 20, 19), (Date) call(set, "getFireTimeAfter", utc(2024, 6, 21, 4, 0)));
			// 40 N 74 W: new year sunrise 12:18 UTC
			location("40", "north", "74", "west");
			assertNear(utc(2024, 1, 1, 12, 18), (Date) call(rise, "getFireTimeAfter", utc(2024, 1, 1, 0, 0)));
			// 33 S 151 E: new year sunrise 18:50 UTC the day before
			location("33", "south", "151", "east");
			assertNear(utc(2023, 12, 31, 18, 50), (Date) call(rise, "getFireTimeAfter", utc(2023, 12, 31, 12, 0)));
			// 78 N 15 W: no sunrise in the midnight sun, the next is late in August
			location("78", "north", "15", "west");
			assertNear(utc(2024, 8, 24, 1, 44), (Date) call(rise, "getFireTimeAfter", utc(2024, 6, 21, 0, 0)));

			// a sunrise event is scheduled for the next sunrise
			int id = save(quiet(newEvent(unique("Dawn"), "Time Is", "tim.timetype", "3")));
			Object job = job(id);
			assertEquals(PKG + "SunTrigger", job.getClass().getName());
			Date next = (Date) call(job, "getNextFireTime");
			assertTrue(next.after(new Date()));
			// The job's stored next fire time must equal a fresh computation from now.
			assertEquals(next, call(job, "getFireTimeAfter", new Date()));

			// changed to an X10 command, it is no longer scheduled
			Object stored = call(service(), "getHomeEventListener", id);
			// Replacing the trigger with one that has no schedule and saving again is expected to
			// delete the Quartz job.
			call(service(), "addNewTrigger", "X10 Command", stored);
			save(stored);
			assertNull(job(id));

			// the sunset condition holds in the minute the sun sets at the location
			Object condition = call(service(), "getEventCondition", "Time Is");
			Object matcher = call(service(), "getServiceForCondition", condition);
			Object props = set(g.create(EVT, PKG + "ConditionProperties"), "tim.timetype", "2");
			boolean matched;
			int minute;
			do {
				minute = Calendar.getInstance().get(Calendar.MINUTE);
				double longitude = sunsetNow();
				// The search returns a signed longitude. Its sign is split into the east or west
				// setting that the event part reads.
				location("0", "north", String.valueOf(Math.abs(longitude)), longitude < 0 ? "west" : "east");
				matched = (Boolean) call(matcher, "match", condition, props, g.create(EVT, PKG + "HomeEvent", new Date()));
			} while (minute != Calendar.getInstance().get(Calendar.MINUTE));
			assertTrue(matched);
			// nor at a pole with no sunset today
			location("89.9", g.callStatic("org.bradelor.utils", "org.bradelor.utils.suntimes.SunTimesUtil", "getSunTime",
					false, 0.0, 89.9) == null ? "north" : "south", "0", "east");
			assertFalse((Boolean) call(matcher, "match", condition, props, g.create(EVT, PKG + "HomeEvent", new Date())));
		} finally {
			// Removing all four location keys restores the default location for later tests,
			// whether or not an assertion failed.
			for (String key : new String[] {"latdegs", "latdir", "londegs", "londir"}) {
				g.callStatic("org.bradelor.cm", "org.bradelor.bundle.cm.ConfUtil", "removeProperty", "com.bradelor.event", key);
			}
		}
	}

	@Test
	public void eventsAreRescheduledWhenTheEventPartStartsAgain() throws Exception {
		int id = save(quiet(newEvent(unique("Night"), "Time Is", "tim.timetype", "1", "tim.timecond", "Exactly",
				"tim.hours", "22", "tim.minutes", "15")));
		assertNotNull(job(id));

		// the scheduler keeps its jobs in memory: a new scheduler has none until the event part restores them
		g.bundle(EVT).stop();
		// The event bundle is stopped first, so the restarted scheduler comes up empty and the job
		// is absent until the event part starts.
		g.restart("org.bradelor.scheduler");
		assertNull(job(id));
		g.bundle(EVT).start();
		assertEquals("0 15 22 * * ?", call(job(id), "getCronExpression"));

		// and a scheduler that starts after the event part gets them too
		g.restart("org.bradelor.scheduler");
		assertEquals("0 15 22 * * ?", call(job(id), "getCronExpression"));
	}
}
