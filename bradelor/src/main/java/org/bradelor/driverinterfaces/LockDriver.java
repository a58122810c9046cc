package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/**
 * The methods supported by all lock devices.
 */
public interface LockDriver {
    
    /**
     * Does this lock have a tamper detecor
     * @return true if this lock can detect tampering
     */
    public boolean hasTamper();
    
    /**
     * Does this lock have the ability to trigger an alarm
     * @return  true if this lock has an alarm.
     */
    public boolean hasAlarm();
    
    /**
     * Unlock a lock
     * @param device The lock to unlock
     */
    public void unlock(DeviceInstance device);
    
    /**
     * Lock a lock
     * @param device The lock to lock
     */
    public void lock(DeviceInstance device);
}
