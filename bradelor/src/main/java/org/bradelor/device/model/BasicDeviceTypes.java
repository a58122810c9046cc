package org.bradelor.device.model;

import org.bradelor.bundle.device.DeviceManager;

/**
 * Shared, mutable DeviceType instances. Their id, type and description are empty until
 * setupTypes() fills them, so ids read before that call are null.
 */
public class BasicDeviceTypes {

	public static final DeviceType TYPE_COMPUTER_ADAPTOR = new DeviceType();

	public static final DeviceType TYPE_BINARY 				= new DeviceType();
	public static final DeviceType TYPE_LEVEL 				= new DeviceType();
	public static final DeviceType TYPE_BINARY_SENSOR 		= new DeviceType();
	public static final DeviceType TYPE_LEVEL_SENSOR 		= new DeviceType();
	public static final DeviceType TYPE_VIRTUAL 			= new DeviceType();
	public static final DeviceType TYPE_IODEVICE			= new DeviceType();

	public static final DeviceType TYPE_LIGHTING			= new DeviceType();
	public static final DeviceType TYPE_MOTION_SENSOR		= new DeviceType();
	public static final DeviceType TYPE_PHOTO_SENSOR		= new DeviceType();

	public static final DeviceType TYPE_CAMERA				= new DeviceType();
	public static final DeviceType TYPE_LOCK				= new DeviceType();
	public static final DeviceType TYPE_MEDIA_ADAPTOR		= new DeviceType();

	public static final DeviceType TYPE_DOOR_CONTROLLER		= new DeviceType();


	// used for classloading
	static Class computerAdaptorDriverClass 	= null;
	static Class binaryDriverClass 				= null;
	static Class levelDriverClass 				= null;
	static Class ioDriverClass					= null;
	static Class binarySensorDriverClass 		= null;
	static Class levelSensorDriverClass 		= null;
	static Class virtualDriverClass 			= null;
	static Class lightingDriverClass			= null;
	static Class motionSensorDriverClass		= null;
	static Class photoSensorDriverClass			= null;
	static Class cameraDriverClass				= null;
	static Class lockDriverClass				= null;
	static Class mediaAdaptorDriverClass		= null;
	static Class doorControllerDriverClass		= null;



	/**
	 * Fills in each built-in type and saves it through the DeviceManager singleton. Each type's id
	 * is the fully qualified name of its driver interface, for example
	 * "org.bradelor.driverinterfaces.LockDriver". If one interface cannot be loaded, the error
	 * stops the method there: types saved earlier stay saved and the later ones are skipped.
	 * Calling it again reassigns the same values and saves every type again.
	 */
	public static void setupTypes() {
		DeviceManager mgr = DeviceManager.getInstance();
		
		TYPE_COMPUTER_ADAPTOR.setDescription("An interface that can be attached to a computer usually via RS232 or USB");
		TYPE_COMPUTER_ADAPTOR.setType("Computer Adaptor");
		// The driver class is loaded only when its cached field is still null. After the first run
		// the cached Class is reused and no lookup is done.
		TYPE_COMPUTER_ADAPTOR.setId((computerAdaptorDriverClass != null 
				? computerAdaptorDriverClass 
				: (computerAdaptorDriverClass = loadClass("org.bradelor.driverinterfaces.ComputerAdaptorDriver"))).getName());	
		// The type is saved only after its id is set. DeviceType.equals compares by id, so a type
		// saved without an id would match only itself.
		mgr.saveDeviceType(TYPE_COMPUTER_ADAPTOR);


		TYPE_BINARY.setDescription("A device capable of turning on/off");
		TYPE_BINARY.setType("On/Off Controller");
		TYPE_BINARY.setId((binaryDriverClass != null 
				? binaryDriverClass 
				: (binaryDriverClass = loadClass("org.bradelor.driverinterfaces.BinaryControllerDriver"))).getName());	
		mgr.saveDeviceType(TYPE_BINARY);


		TYPE_LEVEL.setDescription("A device capable of controlling the level of something");
		TYPE_LEVEL.setType("Level Controller");
		TYPE_LEVEL.setId((levelDriverClass != null 
				? levelDriverClass 
				: (levelDriverClass = loadClass("org.bradelor.driverinterfaces.LevelControllerDriver"))).getName());	
		mgr.saveDeviceType(TYPE_LEVEL);

		TYPE_IODEVICE.setDescription("A device with multipurpose inputs and outputs");
		TYPE_IODEVICE.setType("IO Device");
		TYPE_IODEVICE.setId((ioDriverClass != null 
				? ioDriverClass 
				: (ioDriverClass = loadClass("org.bradelor.driverinterfaces.IODeviceDriver"))).getName());	
		mgr.saveDeviceType(TYPE_IODEVICE);


		TYPE_BINARY_SENSOR.setDescription("A device capable of detecting something turning on/off");
		TYPE_BINARY_SENSOR.setType("On/Off Sensor");
		TYPE_BINARY_SENSOR.setId((binarySensorDriverClass != null 
				? binarySensorDriverClass 
				: (binarySensorDriverClass = loadClass("org.bradelor.driverinterfaces.BinarySensorDriver"))).getName());	
		mgr.saveDeviceType(TYPE_BINARY_SENSOR);


		TYPE_LEVEL_SENSOR.setDescription("A device capable of sensing levels (Analogue Input)");
		TYPE_LEVEL_SENSOR.setType("Level Sensor");
		TYPE_LEVEL_SENSOR.setId((levelSensorDriverClass != null 
				? levelSensorDriverClass 
				: (levelSensorDriverClass = loadClass("org.bradelor.driverinterfaces.LevelSensorDriver"))).getName());	
		mgr.saveDeviceType(TYPE_LEVEL_SENSOR);


		TYPE_VIRTUAL.setDescription("A virtual device (Software device).");
		TYPE_VIRTUAL.setType("Virtual Device");
		TYPE_VIRTUAL.setId((virtualDriverClass != null 
				? virtualDriverClass 
				: (virtualDriverClass = loadClass("org.bradelor.driverinterfaces.VirtualDriver"))).getName());	
		mgr.saveDeviceType(TYPE_VIRTUAL);

		TYPE_LIGHTING.setDescription("An device capable of controlling lighting");
		TYPE_LIGHTING.setType("Lighting Controller");
		TYPE_LIGHTING.setId((lightingDriverClass != null 
				? lightingDriverClass 
				: (lightingDriverClass = loadClass("org.bradelor.driverinterfaces.LightingDriver"))).getName());	
		mgr.saveDeviceType(TYPE_LIGHTING);


		TYPE_MOTION_SENSOR.setDescription("An device capable of sensing motion");
		TYPE_MOTION_SENSOR.setType("Motion Sensor");
		TYPE_MOTION_SENSOR.setId((motionSensorDriverClass != null 
				? motionSensorDriverClass 
				: (motionSensorDriverClass = loadClass("org.bradelor.driverinterfaces.MotionDetectorDriver"))).getName());	
		mgr.saveDeviceType(TYPE_MOTION_SENSOR);


		TYPE_PHOTO_SENSOR.setDescription("An device capable of sensing light levels");
		TYPE_PHOTO_SENSOR.setType("Photo Sensor");
		TYPE_PHOTO_SENSOR.setId((photoSensorDriverClass != null 
				? photoSensorDriverClass 
				: (photoSensorDriverClass = loadClass("org.bradelor.driverinterfaces.LightDetectorDriver"))).getName());	
		mgr.saveDeviceType(TYPE_PHOTO_SENSOR);


		TYPE_CAMERA.setDescription("A camera device");
		TYPE_CAMERA.setType("Camera");
		TYPE_CAMERA.setId((cameraDriverClass != null 
				? cameraDriverClass 
				: (cameraDriverClass = loadClass("org.bradelor.driverinterfaces.CameraDriver"))).getName());	
		mgr.saveDeviceType(TYPE_CAMERA);


		TYPE_LOCK.setDescription("An electronic locking device");
		TYPE_LOCK.setType("Electonic Lock");
		TYPE_LOCK.setId((lockDriverClass != null 
				? lockDriverClass 
				: (lockDriverClass = loadClass("org.bradelor.driverinterfaces.LockDriver"))).getName());	
		mgr.saveDeviceType(TYPE_LOCK);


		TYPE_MEDIA_ADAPTOR.setDescription("A media adaptor");
		TYPE_MEDIA_ADAPTOR.setType("Media Adaptor");
		TYPE_MEDIA_ADAPTOR.setId((mediaAdaptorDriverClass != null 
				? mediaAdaptorDriverClass 
				: (mediaAdaptorDriverClass = loadClass("org.bradelor.driverinterfaces.MediaAdaptorDriver"))).getName());
		mgr.saveDeviceType(TYPE_MEDIA_ADAPTOR);

		TYPE_DOOR_CONTROLLER.setDescription("A device capable of controlling a door/window for opening/closing");
		TYPE_DOOR_CONTROLLER.setType("Door/Window Controller");
		TYPE_DOOR_CONTROLLER.setId((doorControllerDriverClass != null 
				? doorControllerDriverClass 
				: (doorControllerDriverClass = loadClass("org.bradelor.driverinterfaces.DoorControllerDriver"))).getName());		
		mgr.saveDeviceType(TYPE_DOOR_CONTROLLER);
	}


	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError. That is an Error, so
	 * callers need no throws clause, and ordinary catch (Exception) blocks do not catch it.
	 */
	private static Class loadClass( String iclass )
	{
		try { return Class.forName( iclass ); }
		catch (ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}
}
