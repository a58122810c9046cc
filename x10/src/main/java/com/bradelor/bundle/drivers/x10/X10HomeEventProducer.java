/*
 * Turns device events into home events: as a device event listener it passes on only events whose
 * source is an X10Event, wrapping that source in a new HomeEvent for the inherited fireEvent.
 */
package com.bradelor.bundle.drivers.x10;

import com.bradelor.bundle.event.HomeEvent;
import com.bradelor.bundle.event.HomeEventProducer;

import org.bradelor.bundle.device.DeviceEventListener;
import org.bradelor.device.event.DeviceEvent;
import org.bradelor.drivers.x10.X10Event;

public class X10HomeEventProducer extends HomeEventProducer
implements DeviceEventListener {

	public static final String X10_PRODUCER = "X10 producer";

	/**
	 * Creates a bradelor event producer
	 * with name "X10 producer".
	 */
	public X10HomeEventProducer() {
		super(X10_PRODUCER);
	}

	/**
	 * @see DeviceEventListener#fireDeviceEvent(DeviceEvent)
	 */
	public void fireDeviceEvent(DeviceEvent de) {
		Object source = de.getSource();
		// Calling getClass requires a non-null source; events from other sources are dropped
		// without notice.
		if (X10Event.class.isAssignableFrom(source.getClass())) {
			fireEvent(new HomeEvent(source));
		}
	}

}
