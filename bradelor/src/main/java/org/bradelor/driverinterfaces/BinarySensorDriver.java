package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * The common methods for all binary sensors
 */
public interface BinarySensorDriver extends BinaryCommonDriver {
    
    /**
     * Get the device state
     * @param device The device who's state is to be checked
     * @return True is the device is on, otherwise false
     */
    public boolean isOn(DeviceInstance device);
}
