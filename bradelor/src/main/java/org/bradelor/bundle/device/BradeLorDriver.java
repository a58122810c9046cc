package org.bradelor.bundle.device;

import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceType;

public interface BradeLorDriver {
	 
	  /**
	   * Must this driver remove the particular implementation of this device type
	   * from BradeLor? (typically just need to remove the configuration upon
	   * deletion, but some devices may register resources/servlets which must
	   * be removed upon this devices deletion from BradeLor)
	   * 
	   * @param devInst Device being deleted
	   */
	   void removeDevice(DeviceInstance devInst);
	   
	   
	   /**
	    * Does this device have an implementation of 'doTest()' for testing purposes?
	    * 
	    * @return boolean True if the device can be tested, false otherwise
	    */
	  boolean canTest();
	  
	  /**
	   * Get information about this Device Implementation
	   * 
	   * @return DeviceInfo[] Information about this class of Device
	   */
	  DeviceInfo[] getDeviceInfo();
	  
	  /**
	   * Perform device check for that particular device object model
	   * Not all Device Objects support this i.e canTest() will return false. 
	   * 
	   * @return String. Information to display on successful test or 'null' if no test could be run
	   */
	  String doTest(DeviceInstance devInst);
	  
	  
	  
	  /**
	   * A list of device types supported by this bundle deployment.
	   * This method MUST be overriden by implementation classes 
	   * @return An array of DeviceType objects
	   */
	  DeviceType[] getDeviceType();	  
}
