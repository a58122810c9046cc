package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * A level controller is a level sensor, but it has the added capability
 * to control the level.
 */
public interface LevelControllerDriver extends LevelSensorDriver {
    
     /**
      * Set the Level of the device
      * @param value The new value to set
      * @param device The device who's data it to be returned
      */
    public void setLevel(double value, DeviceInstance device);

    /**
     * Set the level by giving a value from 0 to 100.
     * @param value The value as an int ranged from 0 to 100
     * @param device The device to send the value to.
     */
    public void setLevelAsPercentage(int value, DeviceInstance device);
}
