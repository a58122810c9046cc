package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * Common methods for all drivers which return a Level
 */
public interface LevelCommonDriver {

    /**
     * Overwrite this method to return the maximum level the device supports
     * @param device The device who's data it to be returned
     * @return The maximum level that can be passed into the device
     */
    public double getMaximumLevel(DeviceInstance device);
    /**
     * Overwrite this method to return the minimum level the device supports
     * @param device The device who's data it to be returned
     * @return The minimum level that can be passed into the device
     */
    public double getMinimumLevel(DeviceInstance device);
    /**
     * Overwrite this method to return the units that used by this level.
     * @param device The device who's data it to be returned
     * @return The units of the level. (ie degrees)
     */
    public String getUnits(DeviceInstance device);
}
