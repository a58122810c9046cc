package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * This interface is for all devices that can control whether
 * they can detect users motion or not
 */
public interface MotionDetectorDriver extends BinarySensorDriver {
    
    /**
     * Stop the sensor detecting motion.
     * @param device The device to stop motion detection
     */
    public void stopMotionDetect(DeviceInstance device);
    
    /**
     * Start the sensor detecting motion.
     * @param device The device to start motion detection
     */
    public void startMotionDetect(DeviceInstance device);
    
    /**
     * Checks whether the sensor is sensing motion.
     * @param device The motion detector to check
     * @return Returns true if the device is detecting motion.
     */
    public boolean isMotionOn(DeviceInstance device);
}
