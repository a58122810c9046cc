/*
 * Collects status messages and a FAIL or OK code for a device update. A new instance starts as
 * FAIL with no messages, and the results of sub-steps can be merged in with concat.
 */
package org.bradelor.bundle.device;

import java.util.ArrayList;
import java.util.List;

public class DeviceUpdateDetails
{

	public static final int FAIL = 1;
	public static final int OK = 2;

	private List m_msgs = null;
	private int m_status = FAIL;

	public DeviceUpdateDetails()
	{
		m_msgs = new ArrayList();
	}

	public void concat(DeviceUpdateDetails details)
	{
		List msgs = details.getMsgs();
		m_msgs.addAll(msgs);
		// The merged status replaces this one rather than combining with it, so after several
		// concat calls the last merged result decides isOK.
		m_status = details.getStatus();
	}

	public List getMsgs()
	{
		return m_msgs;
	}

	public int getStatus()
	{
		return m_status;
	}

	public void addMessage(String msg)
	{
		m_msgs.add(msg);
	}

	/**
	 * @param status
	 *            The m_status to set.
	 */
	public void setStatus(int status)
	{
		m_status = status;
	}

	public boolean isOK()
	{
		if (m_status == OK)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
