package org.bradelor.bundle.device;

public class ActionResults
{
	private boolean m_ok = false;
	private String m_message = null;
	
	/**
	* Get if the action was ok
	*/
	public boolean ok()
	{
		return m_ok;
	}
	
	/**
	* Get the action message
	*/
	public String getMessage()
	{
		return m_message;
	}
}
