/*
 * Turns generic control requests into calls on whichever driver interface a device's driver
 * implements. performControlAction reads the device instance id from a servlet request, looks up
 * the instance and its driver through the DeviceManager singleton, then switches on the action
 * code, checking the driver's runtime type before each cast. performAllAction applies an all-on or
 * all-off to every device instance of the given types, optionally limited to one room. When a
 * driver lacks the needed interface or a needed parameter is absent, the action is skipped without
 * any error.
 */
package org.bradelor.bundle.device;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.bradelor.device.model.DeviceNode;
import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.IODeviceDriver;
import org.bradelor.driverinterfaces.LevelControllerDriver;
import org.bradelor.driverinterfaces.LightingDriver;
import org.bradelor.driverinterfaces.LockDriver;
import org.bradelor.driverinterfaces.MotionDetectorDriver;

public class GenericActionService {

	/**
	 * ACTION_ALL_ON and ACTION_ALL_OFF are only meaningful to performAllAction;
	 * performControlAction has no case for them, so they fall through to its empty default.
	 */
	public static final int ACTION_TURN_ON = -1;
	public static final int ACTION_TURN_OFF = -2;
	public static final int ACTION_TURN_DIM = -3;
	public static final int ACTION_TOGGLE = -4;
	public static final int ACTION_TURN_BRIGHT = -5;	
	public static final int ACTION_SET_LEVEL = -6;
	public static final int ACTION_ALL_ON = -7;
	public static final int ACTION_ALL_OFF = -8;
	public static final int ACTION_MOTION_ON = -9;
	public static final int ACTION_MOTION_OFF = -10;	
	public static final int ACTION_LOCK = -11;
	public static final int ACTION_UNLOCK = -12;
	public static final int ACTION_SET_SCENE = -13;
	
	/**
	 * Request parameter names read by performControlAction; nodeid, level and scene are read only
	 * by the actions that need them.
	 */
	public static final String PARAM_DEVICE_ID = "devid"; // DeviceInstanceId
	public static final String PARAM_NODE_ID = "nodeid"; 
	public static final String PARAM_LEVEL = "level";	
	public static final String PARAM_SCENE = "scene";		
	
	 /**
	  * Perform one of the generic actions on the specific device
	  * instance. 
	  * @param action The action to be performed. One of
	  * the ACTION_XXX values
	  * @param request The servlet request. This will be used to extract 
	  * the appropriate 'devid', 'nodeid', 'level', 'scene'
	  */
	public static void performControlAction(int action, HttpServletRequest request) {
		   // A missing devid, an unknown instance or an unregistered driver each end the method
		   // quietly with no action taken.
		   String devid = request.getParameter(PARAM_DEVICE_ID);
		   if(devid!=null) {
			   DeviceManager mgr = DeviceManager.getInstance();
			   DeviceInstance inst = mgr.getDeviceInstance(devid);
			   if(inst!=null) {
				  BradeLorDriver driver = mgr.getDeviceDriver(inst.getDeviceId());
				  if(driver!=null) { 
					   switch(action) {
					   case ACTION_TURN_ON:
					   case ACTION_TURN_OFF:
						   // IODeviceDriver is tested before BinaryControllerDriver, so a driver
						   // implementing both is always driven per output and needs nodeid;
						   // without nodeid nothing happens, even though the binary path could
						   // have worked.
						   if(IODeviceDriver.class.isAssignableFrom(driver.getClass())) {
							   // Need to pass the node id off the request
							  String nodeIdStr = request.getParameter(PARAM_NODE_ID);
							  if(nodeIdStr!=null) {
								 IODeviceDriver ioDriver = (IODeviceDriver)driver;
								 // Integer.valueOf throws NumberFormatException for a non-numeric
								 // nodeid, level or scene, and nothing in this method catches it.
								 int nodeId = Integer.valueOf(nodeIdStr).intValue();
								 if(action==ACTION_TURN_ON) {
								    ioDriver.turnOnOutput(nodeId, inst);
								 } else {
									ioDriver.turnOffOutput(nodeId, inst);  
								 }
							  }
						   } else if(BinaryControllerDriver.class.isAssignableFrom(driver.getClass())) {
							   // Binary Device, Simple ON/OFF Control
							   BinaryControllerDriver binaryDriver = (BinaryControllerDriver)driver;
							   if(action==ACTION_TURN_ON) {
								  binaryDriver.turnOn(inst);
							   } else {
								   binaryDriver.turnOff(inst);
							   }
						   }
						   break;
					   case ACTION_TOGGLE:
						   if(BinaryControllerDriver.class.isAssignableFrom(driver.getClass())) {
							   // Binary Device, Simple ON/OFF Toggle
							   BinaryControllerDriver binaryDriver = (BinaryControllerDriver)driver;
							   // Toggle reads the current state through isOn and then issues the
							   // opposite command; only binary drivers take part, so per-output IO
							   // devices are never toggled.
							   if(binaryDriver.isOn(inst)) {
							      binaryDriver.turnOff(inst);
							   } else {
							      binaryDriver.turnOn(inst);							   
							   }
						   }
						   break;
					   case ACTION_TURN_DIM:
					   case ACTION_TURN_BRIGHT:
						   if(LightingDriver.class.isAssignableFrom(driver.getClass())) {
							   // Lighting Device, Simple Brighten/Dim  Toggle
							   LightingDriver lightingDriver = (LightingDriver)driver;
							   if(action==ACTION_TURN_DIM) {
								  lightingDriver.dim(inst);
							   } else {
								   lightingDriver.brighten(inst);
							   }
						   }
						   break;
					   case ACTION_SET_LEVEL:
						   String levelStr = request.getParameter(PARAM_LEVEL);
						   if(levelStr!=null) {
							   if(LevelControllerDriver.class.isAssignableFrom(driver.getClass())) {
								  // The level is passed straight through with no range check here,
								  // for example level=50 becomes setLevelAsPercentage(50, inst).
								  int level = Integer.valueOf(levelStr).intValue();
								  LevelControllerDriver lightingDriver = (LevelControllerDriver)driver;
								  lightingDriver.setLevelAsPercentage(level, inst);
							   }
						   }
						   break;
					   case ACTION_MOTION_ON:
					   case ACTION_MOTION_OFF:
						   if(MotionDetectorDriver.class.isAssignableFrom(driver.getClass())) {
							  MotionDetectorDriver motionDriver = (MotionDetectorDriver)driver;
							  if(action==ACTION_MOTION_ON) {
								  motionDriver.startMotionDetect(inst);
								} else {
									motionDriver.stopMotionDetect(inst);   
							  }
							}
						   break;
					   case ACTION_UNLOCK:
					   case ACTION_LOCK:
						   if(LockDriver.class.isAssignableFrom(driver.getClass())) {
							  LockDriver lockDriver = (LockDriver)driver;
							  if(action==ACTION_LOCK) {
								  lockDriver.lock(inst);
								} else {
									lockDriver.unlock(inst);   
							  }
							}
						   break;
					   case ACTION_SET_SCENE:
						   // Scenes are set through LightingDriver, not LevelControllerDriver, and
						   // only when the scene parameter is present.
						   if(LightingDriver.class.isAssignableFrom(driver.getClass())) {
							   LightingDriver lightingDriver = (LightingDriver)driver;
							   String sceneStr = request.getParameter(PARAM_SCENE);
							   if(sceneStr!=null) {
								  int scene = Integer.valueOf(sceneStr).intValue();
								  lightingDriver.setScene(inst, scene);
							   }
						   }
						   break;
					   default:
					   }
				   }
			   }
		   }		
	}


	/**
	 * A roomId of 0 selects matching devices in every room. Any action other than ACTION_ALL_OFF
	 * turns devices on, so passing ACTION_ALL_ON, or any other code, switches them on.
	 */
	public static void performAllAction(int action, int roomId, String[] types) {
		DeviceManager mgr = DeviceManager.getInstance();
		// Get List of Devices
		List lights = null;
		if(roomId!=0) {
		   lights = mgr.getDeviceInstancesByTypeAndRoom(types, roomId);
		} else {
		   lights = mgr.getDeviceInstancesByType(types);
		}
		if(lights!=null && lights.size()>0) {
		   Iterator iter = lights.iterator();
		   while(iter.hasNext()) {
			  DeviceInstance inst = (DeviceInstance)iter.next();
			  BradeLorDriver drv = mgr.getDeviceDriver(inst.getDeviceId());
			  // Instances whose driver is not found are skipped so the rest of the list is still
			  // processed.
			  if(drv==null) continue; // its driver is not registered
			  // Here BinaryControllerDriver is tested first, the reverse of performControlAction,
			  // so a driver implementing both interfaces is switched as a whole rather than output
			  // by output.
			  if(BinaryControllerDriver.class.isAssignableFrom(drv.getClass())) {
				 BinaryControllerDriver binaryDriver = (BinaryControllerDriver)drv;		
			     if(action==ACTION_ALL_OFF) {
					binaryDriver.turnOff(inst);
				 } else {
					binaryDriver.turnOn(inst);							   
				 }
			  } else if(IODeviceDriver.class.isAssignableFrom(drv.getClass())) {
			      // Could be multiple outputs. Get all outputs
				  IODeviceDriver ioDriver = (IODeviceDriver)drv;	
				  // Each output node reported by the driver is switched individually; a null or
				  // empty list leaves the device untouched.
				  List outs = ioDriver.getOutputs(inst);
				  if(outs!=null && outs.size()>0) {
					 Iterator iterator = outs.iterator();
					 while(iterator.hasNext()) {
						DeviceNode node = (DeviceNode)iterator.next();
					    if(action==ACTION_ALL_OFF) {
				          ioDriver.turnOffOutput(node.getNodeId(), inst);
				        } else {
				          ioDriver.turnOnOutput(node.getNodeId(), inst);							   
					    }
					  }
				  }				  
			  }
			}
		}
	}

}
