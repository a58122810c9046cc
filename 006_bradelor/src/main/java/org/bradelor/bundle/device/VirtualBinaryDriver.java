package org.bradelor.bundle.device;

import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.BinarySensorDriver;
import org.bradelor.statemanager.State;
import org.bradelor.statemanager.StateManager;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;

/**
 * On/off for a device with no hardware. The code is kept only in StateManager under the instance
 * id.
 */
public class VirtualBinaryDriver implements Driver, BinaryControllerDriver, BinarySensorDriver
{

	public VirtualBinaryDriver() {}

	public void turnOn(DeviceInstance inst) {
		StateManager stmgr = StateManager.getInstance();
		// state 1 is on
		stmgr.setState(inst.getId(), 1, true);
	}

	public void turnOff(DeviceInstance inst) {
		StateManager stmgr = StateManager.getInstance();
		// state 2 is off
		stmgr.setState(inst.getId(), 2, true);
	}

	public State getState(DeviceInstance inst) {
		StateManager stmgr = StateManager.getInstance();
		return stmgr.getState(inst.getId());
	}

	public boolean isOn(DeviceInstance inst) {
		State state = getState(inst);
		// Only state code 1 counts as on. A missing state or any other code reads as off.
		if(state != null && state.getState() == 1)
			return true;
		return false;
	}

	public int match(ServiceReference reference) throws Exception
	{
		// A match value of 0 is Device.MATCH_NONE in OSGi device access, so matching never selects
		// this driver.
		return 0;
	}

	public String attach(ServiceReference reference) throws Exception
	{
		return null;
	}

}
