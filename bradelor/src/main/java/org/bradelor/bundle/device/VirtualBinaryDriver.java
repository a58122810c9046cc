/*
 * Drives an on/off device that exists only in software. Its state lives in the StateManager
 * singleton under the instance id. turnOn and turnOff write the ON and OFF constants inherited
 * from the implemented interfaces, and isOn reads back through getState. match always returns
 * MATCH_NONE and attach returns null, so the OSGi device framework never binds this driver to a
 * Device service. getDeviceInfo describes a single device with binary, binary-sensor and virtual
 * types, and names VirtualBinaryDriverHTML as its page helper.
 */
package org.bradelor.bundle.device;

import org.bradelor.device.model.BasicDeviceTypes;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceType;
import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.BinarySensorDriver;
import org.bradelor.driverinterfaces.VirtualDriver;
import org.bradelor.statemanager.State;
import org.bradelor.statemanager.StateManager;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Device;
import org.osgi.service.device.Driver;

public class VirtualBinaryDriver implements Driver, BradeLorDriver, BinaryControllerDriver, BinarySensorDriver, VirtualDriver
{

	public VirtualBinaryDriver() {}

	public void turnOn(DeviceInstance inst) {
		StateManager stmgr = StateManager.getInstance();
		// state 1 is on
		stmgr.setState(inst.getId(), ON, true);
	}

	public void turnOff(DeviceInstance inst) {
		StateManager stmgr = StateManager.getInstance();
		// state 2 is off
		stmgr.setState(inst.getId(), OFF, true);
	}

	public State getState(DeviceInstance inst) {
		StateManager stmgr = StateManager.getInstance();
		return stmgr.getState(inst.getId());
	}

	public boolean isOn(DeviceInstance inst) {
		State state = getState(inst);
		// An instance that has never been set has a null state, which counts as off.
		if(state != null && state.getState() == ON)
			return true;
		return false;
	}

	public int match(ServiceReference reference) throws Exception
	{
		// Declining every match keeps this driver out of automatic device attachment.
		return Device.MATCH_NONE;
	}

	public String attach(ServiceReference reference) throws Exception
	{
		return null;
	}

	/**
	 * A manual device, driven by this class and edited by VirtualBinaryDriverHTML.
	 */
	public DeviceInfo[] getDeviceInfo() {
		DeviceInfo info = new DeviceInfo();
		// The id and the driver name are both this class's name, which ties the device description
		// back to this driver.
		info.setId(VirtualBinaryDriver.class.getName());
		info.setName("Virtual On/Off Device");
		info.setDescription("An on/off switch kept in software");
		info.setDriverName(VirtualBinaryDriver.class.getName());
		info.setHelperName(VirtualBinaryDriverHTML.class.getName());
		info.addType(BasicDeviceTypes.TYPE_BINARY);
		info.addType(BasicDeviceTypes.TYPE_BINARY_SENSOR);
		info.addType(BasicDeviceTypes.TYPE_VIRTUAL);
		return new DeviceInfo[] { info };
	}

	/**
	 * The types are the basic ones, which DevicesActivator saves itself.
	 */
	public DeviceType[] getDeviceType() {
		return null;
	}

	public boolean canTest() {
		// With testing off, doTest has no work and returns null.
		return false;
	}

	public String doTest(DeviceInstance inst) {
		return null;
	}

	public void removeDevice(DeviceInstance inst) {
		// nothing to do when a device is removed
	}

}
