/*
 * Defines the built-in device types as shared static DeviceType objects that are empty when the
 * class loads. setupTypes gives each one a label, a description and an id taken from its driver
 * interface, then saves it through DeviceManager. Until setupTypes has run, every constant has a
 * null id, so DeviceType.equals matches it only to itself and hashCode uses the identity hash.
 */
package org.bradelor.device.model;

import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.BinarySensorDriver;
import org.bradelor.driverinterfaces.CameraDriver;
import org.bradelor.driverinterfaces.ComputerAdaptorDriver;
import org.bradelor.driverinterfaces.DoorControllerDriver;
import org.bradelor.driverinterfaces.IODeviceDriver;
import org.bradelor.driverinterfaces.LevelControllerDriver;
import org.bradelor.driverinterfaces.LevelSensorDriver;
import org.bradelor.driverinterfaces.LightDetectorDriver;
import org.bradelor.driverinterfaces.LightingDriver;
import org.bradelor.driverinterfaces.LockDriver;
import org.bradelor.driverinterfaces.MediaAdaptorDriver;
import org.bradelor.driverinterfaces.MotionDetectorDriver;
import org.bradelor.driverinterfaces.VirtualDriver;

/**
 * All members are static, and the values the constants carry come only from setupTypes.
 */
public class BasicDeviceTypes {

	/**
	 * setupTypes fills in and saves this same instance, so code holding the reference sees the id
	 * once setup has run.
	 */
	public static final DeviceType TYPE_COMPUTER_ADAPTOR = new DeviceType();

	/**
	 * Generic types, each tied to one driver interface by setupTypes: for example TYPE_BINARY gets
	 * the BinaryControllerDriver name and TYPE_LEVEL gets the LevelControllerDriver name.
	 */
	public static final DeviceType TYPE_BINARY 				= new DeviceType();
	public static final DeviceType TYPE_LEVEL 				= new DeviceType();
	public static final DeviceType TYPE_BINARY_SENSOR 		= new DeviceType();
	public static final DeviceType TYPE_LEVEL_SENSOR 		= new DeviceType();
	public static final DeviceType TYPE_VIRTUAL 			= new DeviceType();
	public static final DeviceType TYPE_IODEVICE			= new DeviceType();

	/**
	 * TYPE_PHOTO_SENSOR is tied to LightDetectorDriver and TYPE_MOTION_SENSOR to
	 * MotionDetectorDriver, so these ids do not follow the constant names.
	 */
	public static final DeviceType TYPE_LIGHTING			= new DeviceType();
	public static final DeviceType TYPE_MOTION_SENSOR		= new DeviceType();
	public static final DeviceType TYPE_PHOTO_SENSOR		= new DeviceType();

	public static final DeviceType TYPE_CAMERA				= new DeviceType();
	public static final DeviceType TYPE_LOCK				= new DeviceType();
	public static final DeviceType TYPE_MEDIA_ADAPTOR		= new DeviceType();

	public static final DeviceType TYPE_DOOR_CONTROLLER		= new DeviceType();


	/**
	 * Fills in each built-in type and saves it through the DeviceManager singleton. Each type's id
	 * is the fully qualified name of its driver interface, for example
	 * "org.bradelor.driverinterfaces.LockDriver". If one interface cannot be loaded, the error
	 * stops the method there: types saved earlier stay saved and the later ones are skipped.
	 * Calling it again reassigns the same values and saves every type again.
	 */
	public static void setupTypes() {
		// One manager reference serves every save below, and each saveDeviceType call receives the
		// very object that the public constant holds.
		DeviceManager mgr = DeviceManager.getInstance();
		
		TYPE_COMPUTER_ADAPTOR.setDescription("An interface that can be attached to a computer usually via RS232 or USB");
		TYPE_COMPUTER_ADAPTOR.setType("Computer Adaptor");
		TYPE_COMPUTER_ADAPTOR.setId(ComputerAdaptorDriver.class.getName());
		// The save comes after setId, so the object handed over already carries the id that
		// DeviceType.equals and hashCode are based on.
		mgr.saveDeviceType(TYPE_COMPUTER_ADAPTOR);


		TYPE_BINARY.setDescription("A device capable of turning on/off");
		TYPE_BINARY.setType("On/Off Controller");
		TYPE_BINARY.setId(BinaryControllerDriver.class.getName());
		mgr.saveDeviceType(TYPE_BINARY);


		TYPE_LEVEL.setDescription("A device capable of controlling the level of something");
		TYPE_LEVEL.setType("Level Controller");
		TYPE_LEVEL.setId(LevelControllerDriver.class.getName());
		mgr.saveDeviceType(TYPE_LEVEL);

		// This type is saved before the sensor types although it is declared after them, because
		// the save order follows this method and not the field order.
		TYPE_IODEVICE.setDescription("A device with multipurpose inputs and outputs");
		TYPE_IODEVICE.setType("IO Device");
		TYPE_IODEVICE.setId(IODeviceDriver.class.getName());
		mgr.saveDeviceType(TYPE_IODEVICE);


		TYPE_BINARY_SENSOR.setDescription("A device capable of detecting something turning on/off");
		TYPE_BINARY_SENSOR.setType("On/Off Sensor");
		TYPE_BINARY_SENSOR.setId(BinarySensorDriver.class.getName());
		mgr.saveDeviceType(TYPE_BINARY_SENSOR);


		TYPE_LEVEL_SENSOR.setDescription("A device capable of sensing levels (Analogue Input)");
		TYPE_LEVEL_SENSOR.setType("Level Sensor");
		TYPE_LEVEL_SENSOR.setId(LevelSensorDriver.class.getName());
		mgr.saveDeviceType(TYPE_LEVEL_SENSOR);


		TYPE_VIRTUAL.setDescription("A virtual device (Software device).");
		TYPE_VIRTUAL.setType("Virtual Device");
		TYPE_VIRTUAL.setId(VirtualDriver.class.getName());
		mgr.saveDeviceType(TYPE_VIRTUAL);

		TYPE_LIGHTING.setDescription("An device capable of controlling lighting");
		TYPE_LIGHTING.setType("Lighting Controller");
		TYPE_LIGHTING.setId(LightingDriver.class.getName());
		mgr.saveDeviceType(TYPE_LIGHTING);


		TYPE_MOTION_SENSOR.setDescription("An device capable of sensing motion");
		TYPE_MOTION_SENSOR.setType("Motion Sensor");
		TYPE_MOTION_SENSOR.setId(MotionDetectorDriver.class.getName());
		mgr.saveDeviceType(TYPE_MOTION_SENSOR);


		TYPE_PHOTO_SENSOR.setDescription("An device capable of sensing light levels");
		TYPE_PHOTO_SENSOR.setType("Photo Sensor");
		TYPE_PHOTO_SENSOR.setId(LightDetectorDriver.class.getName());
		mgr.saveDeviceType(TYPE_PHOTO_SENSOR);


		TYPE_CAMERA.setDescription("A camera device");
		TYPE_CAMERA.setType("Camera");
		TYPE_CAMERA.setId(CameraDriver.class.getName());
		mgr.saveDeviceType(TYPE_CAMERA);


		TYPE_LOCK.setDescription("An electronic locking device");
		TYPE_LOCK.setType("Electonic Lock");
		TYPE_LOCK.setId(LockDriver.class.getName());
		mgr.saveDeviceType(TYPE_LOCK);


		TYPE_MEDIA_ADAPTOR.setDescription("A media adaptor");
		TYPE_MEDIA_ADAPTOR.setType("Media Adaptor");
		TYPE_MEDIA_ADAPTOR.setId(MediaAdaptorDriver.class.getName());
		mgr.saveDeviceType(TYPE_MEDIA_ADAPTOR);

		TYPE_DOOR_CONTROLLER.setDescription("A device capable of controlling a door/window for opening/closing");
		TYPE_DOOR_CONTROLLER.setType("Door/Window Controller");
		TYPE_DOOR_CONTROLLER.setId(DoorControllerDriver.class.getName());
		// This is the last save in the run, so once this line is reached all fourteen built-in
		// types have been handed to the manager.
		mgr.saveDeviceType(TYPE_DOOR_CONTROLLER);
	}
}
