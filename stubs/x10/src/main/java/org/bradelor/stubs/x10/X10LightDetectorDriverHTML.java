/*
 * Stand-in for the HTML helper of the X10 dusk/dawn sensor driver, which this machine lacks:
 * the edit form sets the sensor's X10 address (dd.housecode, dd.devcode).
 */
package org.bradelor.stubs.x10;

import java.util.Map;

import org.bradelor.bundle.device.AbstractHelper;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceUpdateDetails;
import org.bradelor.drivers.x10.X10Utils;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.Header;

public class X10LightDetectorDriverHTML extends AbstractHelper {

	private X10LightDetectorDriver m_driver = new X10LightDetectorDriver();

	public String getSummaryHTML(DeviceInstance inst) {
		StringBuffer buff = new StringBuffer();
		buff.append(new Header(1, "X10 Dusk/Dawn Sensor - " + inst.getName()));
		buff.append("<p>X10 address ").append(inst.getProperty(X10LightDetectorDriver.PARAM_HOUSECODE))
			.append(inst.getProperty(X10LightDetectorDriver.PARAM_DEVCODE)).append("</p>");
		buff.append(getStatusHTML(inst));
		return buff.toString();
	}

	public String getStatusHTML(DeviceInstance inst) {
		return m_driver.isOn(inst) ? "<p>Dusk (dark)</p>" : "<p>Dawn (light)</p>";
	}

	/**
	 * The basic form and the X10 address.
	 */
	public void getHTMLEditForm(DeviceInstance device, Form form) {
		super.getHTMLEditForm(device, form);
		form.addInput("X10 Address", X10Utils.getAddressSelect("dd.",
			device.getProperty(X10LightDetectorDriver.PARAM_HOUSECODE),
			device.getProperty(X10LightDetectorDriver.PARAM_DEVCODE)));
	}

	public DeviceUpdateDetails updateDeviceProperties(DeviceInstance device, Map parameterMap) {
		DeviceUpdateDetails dud = super.updateDeviceProperties(device, parameterMap);
		String[] hc = (String[]) parameterMap.get(X10LightDetectorDriver.PARAM_HOUSECODE);
		String[] dc = (String[]) parameterMap.get(X10LightDetectorDriver.PARAM_DEVCODE);
		if (hc != null && dc != null) {
			device.setProperty(X10LightDetectorDriver.PARAM_HOUSECODE, hc[0]);
			device.setProperty(X10LightDetectorDriver.PARAM_DEVCODE, dc[0]);
		}
		return dud;
	}

}
