package org.bradelor.driverinterfaces;

/**
 * A tag interface for a light detector
 */
public interface LightDetectorDriver extends BinarySensorDriver {
    
}
