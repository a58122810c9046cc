package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * Methods supported by door controllers
 */
public interface DoorControllerDriver {
    
    /**
     * Open the door
     * @param device The door device instance
     */
    public void open(DeviceInstance device);
    /**
     * Close the door
     * @param device The door device instance
     */
    public void close(DeviceInstance device);
}
