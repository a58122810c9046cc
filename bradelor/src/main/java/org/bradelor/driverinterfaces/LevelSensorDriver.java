package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * Methods for all sensors with a level output
 */
public interface LevelSensorDriver extends LevelCommonDriver {
	
	/**
     * Get the Level of the device
     * @param device The device who's data it to be returned
     * @return The Levels value
     */
    public double getLevel(DeviceInstance device);

    /**
     * When using a 0-100 as the range return that value
     * for the level.  Using the devices maximum and minimum
     * values.
     * @param device The device to get the level from
     * @return The level of the device as a fraction of 100 using the max and min values
     */
    public int getLevelAsPercentage(DeviceInstance device);
	
}
