/*
 * Adds a port dropdown to a device's edit form and saves the chosen port back onto the device
 * instance. Both steps build on AbstractHelper's own form and update handling. The options come
 * from the list CommPortDriver filled when the bundle started.
 */
package org.bradelor.drivers.comm;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.bundle.device.AbstractHelper;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceUpdateDetails;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.Select;

public abstract class CommPortDriverHTML extends AbstractHelper
{

	public void getHTMLEditForm(DeviceInstance instance, Form form)
	{
		super.getHTMLEditForm(instance, form);
		
		// When instance is null, no port is preselected.
		String currPort = null;
		if (instance != null)
		{
			// First get the instance's own port
			currPort = instance.getProperty(CommPortDriver.PARAM_COM_PORT);
			// The "default" from the ConfigurationAdmin is used only when the instance has none.
			if (currPort == null)
				currPort = ConfUtil.getProperty(CommActivator.COMM_PID, CommPortDriver.PARAM_COM_PORT);
		}
		
    	List portslist = CommPortDriver.getComPorts(); 
		Object[] curVal = null;
    	// The options keep the order of the discovered list.
    	Object[] vals = new Object[portslist.size()];
    	int count = 0;
    	Iterator iter = portslist.iterator();
    	while (iter.hasNext())
    	{
    		String portName = (String)iter.next();
    		vals[count] = portName;
			// For example, with ports ["COM1","COM3"] and a stored port of "COM3", curVal becomes
			// ["COM3"]. A stored port that was not discovered leaves curVal null.
			if ( (currPort != null) && (currPort.equals(portName)))
			{
				curVal = new Object[1];
				curVal[0]=portName;
			}
			
			count++;
    	}
		
    	Select ports = new Select(CommPortDriver.PARAM_COM_PORT,false,curVal,vals);
    	form.addInput("Port",ports);
	}

	public DeviceUpdateDetails updateDeviceProperties(DeviceInstance instance,Map parameterMap)
	{
		DeviceUpdateDetails retState = super.updateDeviceProperties(instance,parameterMap);
		
		// The port is handled only when the base update succeeded. If no port parameter was sent,
		// the base result is returned unchanged.
		if (retState.isOK())
		{
			// Parameter values arrive as String arrays; only the first value is stored.
			String[] portName =(String[]) parameterMap.get(CommPortDriver.PARAM_COM_PORT);
			if (portName != null)
			{
				try
				{
					instance.setProperty(CommPortDriver.PARAM_COM_PORT,portName[0]);
					retState.addMessage("Adaptor added sucessfully");
					retState.setStatus(DeviceUpdateDetails.OK);
				}
				catch(Exception e)
				{
					// Failing to set the property marks the whole update as failed.
					retState.addMessage("Failed to update COMM port details");
					retState.setStatus(DeviceUpdateDetails.FAIL);						
				}
			}
		}
		return retState;
	}
}
