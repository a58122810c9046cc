/*
 * Drives a device whose level, from 0 to 100, exists only in software, in the StateManager
 * singleton under the instance id. turnOn stores ON with the value 100 and turnOff stores OFF with
 * 0, so switching also moves the level to an end of the range. setLevel and setLevelAsPercentage
 * write the value alone, and getLevel reads it back, returning 0 when nothing is stored. match
 * returns MATCH_NONE and attach returns null, so the OSGi device framework never binds it to a
 * Device service. getDeviceInfo describes a single device with level, level-sensor and virtual
 * types.
 */
package org.bradelor.bundle.device;

import org.bradelor.device.model.BasicDeviceTypes;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceType;
import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.LevelControllerDriver;
import org.bradelor.driverinterfaces.LevelSensorDriver;
import org.bradelor.driverinterfaces.VirtualDriver;
import org.bradelor.statemanager.State;
import org.bradelor.statemanager.StateManager;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Device;
import org.osgi.service.device.Driver;

public class VirtualLevelDriver implements Driver, BradeLorDriver, BinaryControllerDriver, LevelControllerDriver, LevelSensorDriver, VirtualDriver
{

	public VirtualLevelDriver() 
	{
		super();
	}

	public void turnOn(DeviceInstance inst) 
	{
		StateManager stmgr = StateManager.getInstance();
		// state 1 is on
		stmgr.setState(inst.getId(), ON, DEFAULT_MAX_VALUE, true);
	}

	public void turnOff(DeviceInstance inst) 
	{
		StateManager stmgr = StateManager.getInstance();
		// state 2 is off
		stmgr.setState(inst.getId(), OFF, DEFAULT_MIN_VALUE, true);
	}

	public State getState(DeviceInstance inst) 
	{
		StateManager stmgr = StateManager.getInstance();
		return stmgr.getState(inst.getId());
	}

	public boolean isOn(DeviceInstance inst)
	{
		State state = getState(inst);
		// A null state, for an instance never set, counts as off.
		if(state != null && state.getState() == ON)
			return true;
		return false;
	}

	/**
	 * Because the range is 0 to 100, a level and a percentage are the same number in this driver.
	 */
	public static final int DEFAULT_MAX_VALUE = 100;
	public static final int DEFAULT_MIN_VALUE = 0;
	
	public double getMaximumLevel(DeviceInstance inst) 
	{
		return DEFAULT_MAX_VALUE;
	}

	public double getMinimumLevel(DeviceInstance inst) 
	{
		return DEFAULT_MIN_VALUE;
	}

	public double getLevel(DeviceInstance inst) 
	{
		State state = getState(inst);
		if(state != null)
		{
			return state.getValue();
		}
		// With no stored state, the level reads as the minimum, 0.
		return DEFAULT_MIN_VALUE;
	}

	public int getLevelAsPercentage(DeviceInstance inst)
	{
		// The cast truncates, so a level of 42.9 reports as 42 percent.
		return (int)getLevel(inst);
	}

	public String getUnits(DeviceInstance inst)
	{
		return "Units";
	}

	public void setLevel(double level, DeviceInstance inst) 
	{
		StateManager stmgr = StateManager.getInstance();
		// The level is truncated to an int before storing; for example, 37.9 is stored as 37.
		stmgr.setValue(inst.getId(), (int)level, true);
	}

	public void setLevelAsPercentage(int percentage, DeviceInstance inst) 
	{
		StateManager stmgr = StateManager.getInstance();
		// The percentage is stored unchanged as the value, because the range 0 to 100 makes the
		// two equal.
		stmgr.setValue(inst.getId(), percentage, true);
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
	 * A manual device, driven by this class and edited by VirtualLevelDriverHTML.
	 */
	public DeviceInfo[] getDeviceInfo()
	{
		DeviceInfo info = new DeviceInfo();
		// The id and the driver name are both this class's name, which ties the device description
		// back to this driver.
		info.setId(VirtualLevelDriver.class.getName());
		info.setName("Virtual Level Device");
		info.setDescription("A level from 0 to 100 kept in software");
		info.setDriverName(VirtualLevelDriver.class.getName());
		info.setHelperName(VirtualLevelDriverHTML.class.getName());
		info.addType(BasicDeviceTypes.TYPE_LEVEL);
		info.addType(BasicDeviceTypes.TYPE_LEVEL_SENSOR);
		info.addType(BasicDeviceTypes.TYPE_VIRTUAL);
		return new DeviceInfo[] { info };
	}

	/**
	 * The types are the basic ones, which DevicesActivator saves itself.
	 */
	public DeviceType[] getDeviceType()
	{
		return null;
	}

	public boolean canTest()
	{
		// With testing off, doTest has no work and returns null.
		return false;
	}

	public String doTest(DeviceInstance inst)
	{
		return null;
	}

	public void removeDevice(DeviceInstance inst)
	{
		// nothing to do when a device is removed
	}

}
