/*
 * Drives the device event actions, triggers and conditions through Gateway, which creates objects
 * and calls their methods by class and method name inside the running bundles. Devices are added
 * the way the add device page does and saved by the device manager. Stopwatch actions then run
 * directly while conditions are matched against them. A saved listener event is expected to enable
 * a disabled target event built with EventTest's helpers. The sound test writes a short WAVE file
 * into the work directory and reads back what StandInMixerProvider recorded as played.
 */
package org.bradelor.test;

import static org.bradelor.test.EventTest.EVT;
import static org.bradelor.test.EventTest.PKG;
import static org.bradelor.test.EventTest.becomesEnabled;
import static org.bradelor.test.EventTest.call;
import static org.bradelor.test.EventTest.enabled;
import static org.bradelor.test.EventTest.enables;
import static org.bradelor.test.EventTest.newEvent;
import static org.bradelor.test.EventTest.save;
import static org.bradelor.test.EventTest.service;
import static org.bradelor.test.EventTest.set;
import static org.bradelor.test.EventTest.target;
import static org.bradelor.test.EventTest.unique;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event actions and triggers that work on devices: stopwatch devices, Turn On and Turn Off,
 * and Play Sound on the sound device stand-in.
 */
public class EventDevicesTest {

	static final String DEV = "org.bradelor.bradelor";
	static final String STOPWATCH = PKG + "StopwatchDriver";
	static final String VIRTUAL_ON_OFF = "org.bradelor.bundle.device.VirtualBinaryDriver";

	/**
	 * One Gateway, shared by every test in the class and copied into EventTest so its imported
	 * helpers reach the same framework.
	 */
	static Gateway g;

	@BeforeClass
	public static void gateway() throws Exception {
		g = Gateway.get();
		// The helpers imported from EventTest use EventTest.g, not this field. Without this
		// assignment they would fail on a null gateway whenever this class runs before EventTest.
		EventTest.g = g;
	}

	static Object devices() throws Exception {
		return g.callStatic(DEV, "org.bradelor.bundle.device.DeviceManager", "getInstance");
	}

	/** Adds a device as the add device page does: its helper reads the form, the manager saves it. */
	static Object addDevice(String driver, String... form) throws Exception {
		Object inst = g.create(DEV, "org.bradelor.bundle.device.DeviceInstance");
		call(inst, "setDeviceId", driver);
		Map<String, String[]> params = new HashMap<>();
		for (int i = 0; i < form.length; i += 2) {
			// Each value is wrapped in a one-element array, the shape a servlet parameter map has.
			params.put(form[i], new String[] {form[i + 1]});
		}
		Object helper = call(devices(), "getDeviceHelper", driver);
		Object details = call(helper, "updateDeviceProperties", inst, params);
		// The helper's result must report status 2 before the instance is saved. A form the helper
		// rejects therefore fails here rather than storing a half-filled device.
		assertEquals(2, call(details, "getStatus"));
		call(devices(), "saveDeviceInstance", inst);
		return inst;
	}

	static String instId(Object inst) throws Exception {
		return (String) call(inst, "getId");
	}

	/** Runs a stopwatch action (0 start, 1 stop, 2 reset) as an event does. */
	static void stopwatch(Object inst, String actionType) throws Exception {
		Object props = set(g.create(EVT, PKG + "ActionProperties"), "inst.id", instId(inst),
				"stopwatch.action.type", actionType);
		// The action is executed with null as its third argument, as in every direct execute call
		// in these tests.
		call(g.service(PKG + "StopwatchActionService"), "execute",
				call(service(), "getEventAction", "Stopwatch Action"), props, null);
	}

	/** The stopwatch condition with its properties, matched now. */
	static boolean condition(String name, String... props) throws Exception {
		Object cprops = set(g.create(EVT, PKG + "ConditionProperties"), props);
		return (Boolean) call(g.service(PKG + "StopwatchTriggerService"), "match",
				call(service(), "getEventCondition", name), cprops, g.create(EVT, PKG + "HomeEvent", "test"));
	}

	/** The device as stored now. */
	static Object stored(Object inst) throws Exception {
		// Fetched again by id so the driver reads the saved state rather than the object held by
		// the test.
		return call(devices(), "getDeviceInstance", instId(inst));
	}

	@Test
	public void countdownStopwatchExpiresIntoItsEvent() throws Exception {
		Object sw = addDevice(STOPWATCH, "inst.name", "Egg", "stopwatch.type", "0", "stopwatch.max.value", "1");
		List listed = (List) call(devices(), "getDeviceInstancesByType", STOPWATCH);
		assertTrue(listed.contains(sw));

		int target = target();
		Object listener = newEvent(unique("Egg done"), "Stopwatch Expired", "inst.id", instId(sw));
		enables(listener, target);
		save(listener);
		// The event's text, read with false, must name the device by its form name, Egg.
		assertTrue(call(listener, "getText", false).toString().startsWith("When stopwatch Egg expires"));

		// Not counting before start, counting right after it. The target is still disabled at that
		// point, and becomesEnabled then polls up to ten seconds for the Stopwatch Expired event
		// to run its enable action.
		assertFalse(condition("Stopwatch Is Counting", "inst.id", instId(sw), "stopwatch.counting", "true"));
		stopwatch(sw, "0");
		assertTrue(condition("Stopwatch Is Counting", "inst.id", instId(sw), "stopwatch.counting", "true"));
		assertFalse(enabled(target));
		assertTrue(becomesEnabled(target));
		// Once it has expired, the counting condition with stopwatch.counting "false" holds.
		assertTrue(condition("Stopwatch Is Counting", "inst.id", instId(sw), "stopwatch.counting", "false"));
	}

	@Test
	public void countUpStopwatchStartsAndStops() throws Exception {
		Object sw = addDevice(STOPWATCH, "inst.name", "Lap", "stopwatch.type", "2");
		int target = target();
		Object listener = newEvent(unique("Lap done"), "Stopwatch Stopped", "inst.id", instId(sw));
		enables(listener, target);
		save(listener);

		stopwatch(sw, "0");
		assertTrue(condition("Stopwatch Is Counting", "inst.id", instId(sw), "stopwatch.counting", "true"));
		// Waiting just over a second before stopping means the count read below should be at least
		// 1.
		Thread.sleep(1100);
		stopwatch(sw, "1");
		assertTrue(becomesEnabled(target));
		assertTrue(condition("Stopwatch Is Counting", "inst.id", instId(sw), "stopwatch.counting", "false"));
		Object driver = g.service(PKG + "StopwatchDriver");
		int count = (Integer) call(driver, "getCount", stored(sw));
		// The count is checked against 1 to 9 inclusive, loose enough for scheduling delay, and
		// printed as the failure message.
		assertTrue(String.valueOf(count), count >= 1 && count < 10);
		// With the count at 1 or more, "more than 0" holds and "less than 1" does not.
		assertTrue(condition("Stopwatch Count", "inst.id", instId(sw), "stopwatch.compare", "more", "stopwatch.count", "0"));
		assertFalse(condition("Stopwatch Count", "inst.id", instId(sw), "stopwatch.compare", "less", "stopwatch.count", "1"));

		// stopped, the count stays; reset clears it
		Thread.sleep(1100);
		assertEquals(count, call(driver, "getCount", stored(sw)));
		stopwatch(sw, "2");
		// After a reset the driver reports -1.
		assertEquals(-1, call(driver, "getCount", stored(sw)));
	}

	@Test
	public void turnOnAndTurnOffSwitchAVirtualDevice() throws Exception {
		Object lamp = addDevice(VIRTUAL_ON_OFF, "inst.name", "Lamp");
		Object driver = call(devices(), "getDeviceDriver", VIRTUAL_ON_OFF);
		Object actions = g.service(PKG + "DeviceActionService");
		// Turn On, Turn Off and the action text all use the same properties, which name the lamp
		// only by instance id.
		Object props = set(g.create(EVT, PKG + "ActionProperties"), "inst.id", instId(lamp));

		call(actions, "execute", call(service(), "getEventAction", "Turn On"), props, null);
		assertTrue((Boolean) call(driver, "isOn", lamp));
		// The action text puts the device's form name after the action words.
		assertEquals("turn on Lamp", call(actions, "getActionText", call(service(), "getEventAction", "Turn On"), props));
		call(actions, "execute", call(service(), "getEventAction", "Turn Off"), props, null);
		assertFalse((Boolean) call(driver, "isOn", lamp));
	}

	@Test
	public void playSoundReachesTheSoundDevice() throws Exception {
		AudioFormat format = new AudioFormat(8000f, 16, 1, true, false);
		byte[] samples = new byte[1600];
		for (int i = 0; i < samples.length; i++) {
			// A repeating byte pattern that wraps on the cast: for example i = 40 gives 280,
			// stored as 24. The exact bytes are compared after playback.
			samples[i] = (byte) (i * 7);
		}
		// 8000 Hz, 16-bit, mono, signed little-endian means 2 bytes per frame, so 1600 bytes make
		// 800 frames. The actions below name only chime.wav and are expected to find this file.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, 800),
				AudioFileFormat.Type.WAVE, new File(g.work(), "sounds/chime.wav"));
		// Looked up by name at run time; its static getPlayed and clearPlayed methods are called
		// reflectively.
		Class<?> standIn = Class.forName("org.bradelor.stubs.sound.StandInMixerProvider");

		// first (Java Sound keeps the sound devices it finds first) when an event fires it on a scheduler thread
		Object listener = newEvent(unique("Chime"), "Every X Minutes", "tim.everyn", "60");
		EventTest.addAction(listener, "Play Sound", "filename", "chime.wav");
		// Quartz's triggerJob runs the saved event's job at once. The job is named by the event id
		// under the timer group, so the action runs on a scheduler thread.
		call(g.service("org.quartz.Scheduler"), "triggerJob", String.valueOf(save(listener)), EventTest.TIMER_GROUP);
		long end = System.currentTimeMillis() + 10000;
		// Polls every 100 ms for up to ten seconds until something has been played.
		while (((List<?>) standIn.getMethod("getPlayed").invoke(null)).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertEquals(1, ((List<?>) standIn.getMethod("getPlayed").invoke(null)).size());

		// Cleared so the direct run below is counted on its own.
		standIn.getMethod("clearPlayed").invoke(null);
		Object props = set(g.create(EVT, PKG + "ActionProperties"), "filename", "chime.wav");
		call(g.service(PKG + "SoundActionService"), "execute", call(service(), "getEventAction", "Play Sound"), props, null);

		List<?> played = (List<?>) standIn.getMethod("getPlayed").invoke(null);
		assertEquals(1, played.size());
		assertEquals(800L, call(played.get(0), "getFrameLength"));
		// The played clip must keep the 800 frames and the exact sample bytes written to the file.
		assertArrayEquals(samples, (byte[]) call(played.get(0), "getData"));
	}
}
