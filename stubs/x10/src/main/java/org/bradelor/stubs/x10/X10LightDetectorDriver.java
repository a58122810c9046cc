/*
 * Stand-in for the driver of the X10 dusk/dawn sensor (a photo sensor on the X10 power line),
 * which this machine lacks. A sensor instance carries its X10 address in dd.housecode and
 * dd.devcode; it sends On (2) at dusk and Off (3) at dawn, which X10Interface keeps as its state.
 */
package org.bradelor.stubs.x10;

import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.device.model.BasicDeviceTypes;
import org.bradelor.device.model.DeviceInfo;
import org.bradelor.device.model.DeviceType;
import org.bradelor.driverinterfaces.LightDetectorDriver;
import org.bradelor.statemanager.State;
import org.bradelor.statemanager.StateManager;
import org.osgi.framework.ServiceReference;
import org.osgi.service.device.Driver;

public class X10LightDetectorDriver implements Driver, BradeLorDriver, LightDetectorDriver {

	public static final String PARAM_HOUSECODE = "dd.housecode";
	public static final String PARAM_DEVCODE = "dd.devcode";

	/**
	 * On after dusk, off after dawn (and before the sensor has sent anything).
	 */
	public boolean isOn(DeviceInstance inst) {
		State state = StateManager.getInstance().getState(inst.getId());
		return state != null && state.getState() == ON;
	}

	public int match(ServiceReference reference) throws Exception {
		return 0;
	}

	public String attach(ServiceReference reference) throws Exception {
		return null;
	}

	/**
	 * A manual device, edited by X10LightDetectorDriverHTML.
	 */
	public DeviceInfo[] getDeviceInfo() {
		DeviceInfo info = new DeviceInfo();
		info.setId(X10LightDetectorDriver.class.getName());
		info.setName("X10 Dusk/Dawn Sensor");
		info.setDescription("An X10 photo sensor sending On at dusk and Off at dawn");
		info.setDriverName(X10LightDetectorDriver.class.getName());
		info.setHelperName(X10LightDetectorDriverHTML.class.getName());
		info.setManual(true);
		info.addType(BasicDeviceTypes.TYPE_PHOTO_SENSOR);
		info.addType(BasicDeviceTypes.TYPE_BINARY_SENSOR);
		return new DeviceInfo[] { info };
	}

	/**
	 * The types are the basic ones, which the devices part saves itself.
	 */
	public DeviceType[] getDeviceType() {
		return null;
	}

	public boolean canTest() {
		return false;
	}

	public String doTest(DeviceInstance inst) {
		return null;
	}

	public void removeDevice(DeviceInstance inst) {
		// nothing to do when a device is removed
	}

}
