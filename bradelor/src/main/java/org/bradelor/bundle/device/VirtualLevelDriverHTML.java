package org.bradelor.bundle.device;

import org.bradelor.utils.html.Header;

/**
 * HTML display for a virtual level device. The edit form is the basic one: name and room.
 */
public class VirtualLevelDriverHTML extends AbstractHelper
{
	private VirtualLevelDriver m_driver = new VirtualLevelDriver();

	public String getSummaryHTML(DeviceInstance inst)
	{
		StringBuffer buff = new StringBuffer();
		buff.append(new Header(1, "Virtual Level Device"));
		buff.append(getStatusHTML(inst));
		return buff.toString();
	}

	public String getStatusHTML(DeviceInstance inst)
	{
		return "<p>Level " + m_driver.getLevelAsPercentage(inst) + "%</p>";
	}
}
