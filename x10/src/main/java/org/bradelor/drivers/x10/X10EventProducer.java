package org.bradelor.drivers.x10;

import org.bradelor.bundle.device.DeviceEventProducer;
import org.bradelor.device.event.DeviceEvent;

/**
 * Event producer for X10 events.
 */
public class X10EventProducer extends DeviceEventProducer {

	private static X10EventProducer m_instance = null;

	private X10EventProducer() {
	}

	/**
	 * Returns the instance of the X10 event producer.
	 * @return The X10 event producer
	 */
	public static synchronized X10EventProducer getInstance() {
		if (m_instance == null) {
			m_instance = new X10EventProducer();
		}
		return m_instance;
	}

	/**
	 * Fires an X10 event to all listeners, as the source of a DeviceEvent.
	 * @param event The X10 message received
	 */
	public void fireEvent(X10Event event) {
		DeviceEvent de = new DeviceEvent(event);
		super.fireEvent(de);
	}

}
