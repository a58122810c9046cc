/*
 * Drives the x10 bundle's event path end to end. Each test saves an event, through the EventTest
 * and EventDevicesTest helpers, whose action turns on a virtual on/off lamp or plays a sound. It
 * then fires X10Event objects through the X10EventProducer instance and polls the lamp or the list
 * of played sounds. gateway() must run first because those helpers read their own static g, which
 * it sets.
 */
package org.bradelor.test;

import static org.bradelor.test.EventDevicesTest.VIRTUAL_ON_OFF;
import static org.bradelor.test.EventDevicesTest.addDevice;
import static org.bradelor.test.EventDevicesTest.devices;
import static org.bradelor.test.EventDevicesTest.instId;
import static org.bradelor.test.EventTest.EVT;
import static org.bradelor.test.EventTest.PKG;
import static org.bradelor.test.EventTest.addAction;
import static org.bradelor.test.EventTest.call;
import static org.bradelor.test.EventTest.newEvent;
import static org.bradelor.test.EventTest.save;
import static org.bradelor.test.EventTest.service;
import static org.bradelor.test.EventTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.bradelor.stubs.sound.Played;
import org.bradelor.stubs.sound.StandInMixerProvider;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The X10 part: events with the triggers "X10 Command" and "Dawn Detected", run by the X10
 * messages fired through X10EventProducer as the X10 interface hands them on.
 */
public class X10Test {

	static final String X10 = "org.bradelor.x10";
	static final String DUSK_DAWN_SENSOR = "org.bradelor.stubs.x10.X10LightDetectorDriver";

	static Gateway g;

	@BeforeClass
	public static void gateway() throws Exception {
		g = Gateway.get();
		// The imported helpers use these static fields, not this class's own field.
		EventTest.g = g;
		EventDevicesTest.g = g;
	}

	/** A saved event with the trigger and its properties, whose action turns the lamp on. */
	static void turnsOnWhen(Object lamp, String trigger, String... props) throws Exception {
		// unique() gives each saved event its own name, so events from earlier tests do not clash
		// with it.
		Object listener = newEvent(unique("X10"), trigger, props);
		addAction(listener, "Turn On", "inst.id", instId(lamp));
		save(listener);
	}

	/** An X10 message as the X10 interface hands it on. */
	static void fire(char housecode, int devcode, int command) throws Exception {
		// The char, int and byte arguments are boxed, and fits() matches them to the constructor's
		// primitive parameters.
		Object evt = g.create(X10, "org.bradelor.drivers.x10.X10Event", housecode, devcode, (byte) command);
		call(g.callStatic(X10, "org.bradelor.drivers.x10.X10EventProducer", "getInstance"), "fireEvent", evt);
	}

	/** Whether the lamp is on within the time. */
	static boolean isOnWithin(Object lamp, long millis) throws Exception {
		Object driver = call(devices(), "getDeviceDriver", VIRTUAL_ON_OFF);
		long end = System.currentTimeMillis() + millis;
		// Polls every 100 ms until the lamp is on or time runs out, then reads once more, so a
		// lamp turned on right at the deadline still counts.
		while (!(Boolean) call(driver, "isOn", lamp) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return (Boolean) call(driver, "isOn", lamp);
	}

	@Test
	public void x10CommandRunsItsActionForItsAddressAndCommandOnly() throws Exception {
		Object lamp = addDevice(VIRTUAL_ON_OFF, "inst.name", "Lamp A5");
		turnsOnWhen(lamp, "X10 Command", "x10command", "2", "housecode", "A", "devcode", "5");

		// The right command at the wrong device, then the right address with the wrong command;
		// neither may turn the lamp on.
		fire('A', 6, 2);
		fire('A', 5, 3);
		// A false result here always takes the full 1000 ms.
		assertFalse(isOnWithin(lamp, 1000));
		fire('A', 5, 2);
		assertTrue(isOnWithin(lamp, 5000));
	}

	@Test
	public void unaddressedCommandMatchesAnyAddress() throws Exception {
		Object lamp = addDevice(VIRTUAL_ON_OFF, "inst.name", "All lights");
		turnsOnWhen(lamp, "X10 Command", "x10command", "1", "housecode", "C", "devcode", "7");

		fire('K', 12, 1);
		assertTrue(isOnWithin(lamp, 5000));
	}

	@Test
	public void dawnDetectedRunsForItsSensorTurningOff() throws Exception {
		// The sensor device is given its own address, B3, through its properties.
		Object sensor = addDevice(DUSK_DAWN_SENSOR, "inst.name", "Porch B3", "dd.housecode", "B", "dd.devcode", "3");
		Object lamp = addDevice(VIRTUAL_ON_OFF, "inst.name", "Dawn lamp");
		turnsOnWhen(lamp, "Dawn Detected", "inst.id", instId(sensor));

		// Command 2 at B3 and command 3 at B4 must not run the event; only command 3 at B3 does.
		fire('B', 3, 2);
		fire('B', 4, 3);
		assertFalse(isOnWithin(lamp, 1000));
		fire('B', 3, 3);
		assertTrue(isOnWithin(lamp, 5000));
	}

	@Test
	public void unsetX10CommandTriggerTextAndEditForm() throws Exception {
		// A listener whose trigger is added below with none of its properties set.
		Object listener = g.create(EVT, PKG + "HomeEventListener");
		call(service(), "addNewTrigger", "X10 Command", listener);

		// The unset house code and device code each show as "null", joined together.
		assertEquals("When X10 command \"\" is received for address nullnull", call(listener, "getText", false));
		String form = call(service(), "getTriggerDetails", listener, "t1.").toString();
		assertTrue(form, form.contains("name=\"t1.x10command\""));
		assertTrue(form, form.contains("All Lights On"));
		assertTrue(form, form.contains("name=\"t1.housecode\""));
		// The house code choices run up to P and the device code choices up to 16.
		assertTrue(form, form.contains(">P<"));
		assertTrue(form, form.contains("name=\"t1.devcode\""));
		assertTrue(form, form.contains(">16<"));
		// With nothing set, no option is preselected.
		assertFalse(form, form.contains("selected"));
	}

	/** How many times the sound of 300 frames was played. */
	static int bellsPlayed() {
		int n = 0;
		for (Played p : StandInMixerProvider.getPlayed()) {
			n += p.getFrameLength() == 300 ? 1 : 0;
		}
		return n;
	}

	@Test
	public void x10PartStartedAgainRunsEachEventOnce() throws Exception {
		// 600 bytes of 16-bit mono is 2 bytes a frame, giving the 300 frames passed here; the file
		// goes into the sounds folder of the working folder.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[600]), new AudioFormat(8000f, 16, 1, true, false), 300),
				AudioFileFormat.Type.WAVE, new File(g.work(), "sounds/bell.wav"));
		Object listener = newEvent(unique("X10 bell"), "X10 Command", "x10command", "2", "housecode", "E", "devcode", "2");
		addAction(listener, "Play Sound", "filename", "bell.wav");
		save(listener);
		Bundle x10 = g.bundle(X10);
		// The x10 bundle is stopped and started again after the event is saved, and the single
		// play checked below shows the event is not run twice afterwards.
		x10.stop();
		x10.start();

		// Cleared just before firing, so only plays caused here are counted.
		StandInMixerProvider.clearPlayed();
		fire('E', 2, 2);
		long end = System.currentTimeMillis() + 5000;
		while (bellsPlayed() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// One more second after the first play gives a second play time to appear before the count
		// is checked.
		Thread.sleep(1000);
		assertEquals(1, bellsPlayed());
	}
}
