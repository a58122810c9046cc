package org.bradelor.bundle.device;

import org.bradelor.utils.html.Header;

/**
 * HTML display for a virtual on/off device. The edit form is the basic one: name and room.
 */
public class VirtualBinaryDriverHTML extends AbstractHelper
{
	private VirtualBinaryDriver m_driver = new VirtualBinaryDriver();

	public String getSummaryHTML(DeviceInstance inst)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(new Header(1, "Virtual On/Off Device"));
		buff.append(getStatusHTML(inst));
		return buff.toString();
	}

	public String getStatusHTML(DeviceInstance inst)
	{
		return m_driver.isOn(inst) ? "<p>On</p>" : "<p>Off</p>";
	}
}
