package org.bradelor.driverinterfaces;

/**
 * A tag interface for a camera
 */
public interface CameraDriver {

}
