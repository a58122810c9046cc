package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * These methods are common to a binary controller, which is
 * basically a sensor, but it can be used to change the on/off
 * state of the device as well
 */
public interface BinaryControllerDriver extends BinarySensorDriver {
    
    /**
     * Turn the device on
     * @param device The device instance to turn on
     */
    public void turnOn(DeviceInstance device);
    /**
     * Turn the device off
     * @param device The device instance to turn off
     */
    public void turnOff(DeviceInstance device);
}
