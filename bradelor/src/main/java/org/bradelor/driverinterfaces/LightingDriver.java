package org.bradelor.driverinterfaces;

import org.bradelor.bundle.device.DeviceInstance;

/** 
 * Methods supported by all Lighting drivers
 */ 
public interface LightingDriver extends BinaryControllerDriver, BinarySensorDriver, LevelControllerDriver, LevelSensorDriver {
    
    /** Dim Light  */ 
    public static final int DIM = 3; 
    /** Brighten Light */
    public static final int BRIGHTEN = 4;
    
    /**
     * Is the light dimming or brightening
     * @param device The device who's data it to be returned
     * @return true if the light is brightening or dimming.  Otherwise false.
     */
    public boolean isDim(DeviceInstance device);
    
    /**
     * Dim the light
     * @param device The device to dim
     */
    public void dim(DeviceInstance device);
    
    /**
     * Brighten the light
     * @param device The device to brighten
     */
    public void brighten(DeviceInstance device);
        
    /**
     * Does the light support dimming or brightening
     * @param device The device who's data it to be returned
     * @return true if the light can be dimmed or brightened otherwise false
     */
    public boolean canDim(DeviceInstance device);
    
    /**
     * Does this lighting device support scene control
     * @param device The device who's data it to be returned
     * @return true if the light driver can change scenary.
     * Otherwise false.
     */
    public boolean canSetScenes(DeviceInstance device);
    
    /**
     * How many scenaries does this lighting device support
     * @param device The device who's data it to be returned
     * @return The number of scenaries the device supports
     */
    public int getNumberOfScenes(DeviceInstance device);
    
    /**
     * What are the scenaries names.  The index in this array
     * will be a valid scene index number.
     * @param device The device who's data it to be returned
     * @return The scenery names as an array of Strings.
     */
    public String[] getSceneNames(DeviceInstance device);
    
    /**
     * Set the scene to a specified index.
     * @param device The device to change the scene for
     * @param index The index of the scene to set.
     */
    public void setScene(DeviceInstance device,int index);
    
    /**
     * Setting each scene may give the scene a lighting level.
     * This method should return this value.  This may not
     * apply up to certain devices
     * @param device The device who's data it to be returned
     * @return An array of scene values.  This will match up
     * to the scene names.  This can be null.
     */
    public int[] getSceneValues(DeviceInstance device);
}
