package org.bradelor.driverinterfaces;

/**
 * A tag interface for a temperature sensor device
 */
public interface TemperatureSensorDriver extends LevelSensorDriver {
	
}
