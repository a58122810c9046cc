/*
 * Callback that DeviceEventProducer invokes, from a background delivery thread, per event.
 */
package org.bradelor.bundle.device;

import org.bradelor.device.event.DeviceEvent;

public interface DeviceEventListener
{
	public void fireDeviceEvent(DeviceEvent se);
}
