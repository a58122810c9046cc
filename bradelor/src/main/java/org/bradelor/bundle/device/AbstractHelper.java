package org.bradelor.bundle.device;

import java.util.Map;

import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

public abstract class AbstractHelper
{
	public static final String	PARAM_RETURN_URL		= "returnurl";
	public static final String	PARAM_DEVICE_INST_ID	= "inst.id";
	public static final String	PARAM_NAME				= "inst.name";
	public static final String	PARAM_ROOM_ID			= "inst.roomid";
	
	/**
	* Add the HTML inputs for editing a device instance to a form.
	* @param device the device instance to edit.
	* @param form the form to add the basic editing inputs to.
	*/
	public void getHTMLEditForm(DeviceInstance device, Form form)
	{
		Input name = new Input(AbstractHelper.PARAM_NAME,"text",(device == null ? null : device.getName()));
		name.setSize(12);
		name.setMaxlength(12);
		
		form.addInput("Name",name);
		
		int rId = 0;
		if ( device != null ) rId = device.getRoomId();
		Select sel = DeviceHTMLUtil.getRoomSelect(rId,"");
		if ( sel != null ) form.addInput("Room",sel);
	}
	
	/**
	* Transfer the data in the device from the form parameters.
	* @param device the device to update.
	* @param parameterMap the name-value parameter pairs.
	* @return the update state e.g. success/na
	*/
	public DeviceUpdateDetails updateDeviceProperties(DeviceInstance device, Map parameterMap)
	{
		DeviceUpdateDetails retState = new DeviceUpdateDetails();
		String name[] = (String[]) parameterMap.get(AbstractHelper.PARAM_NAME);
		String roomIdStr[] = (String[]) parameterMap.get(AbstractHelper.PARAM_ROOM_ID);
		
		if ( name != null && name[0] != null && !name[0].equalsIgnoreCase("") )
		{
			device.setName(name[0]);
			retState.setStatus(DeviceUpdateDetails.OK);
		}
		else
		{
			retState.setStatus(DeviceUpdateDetails.FAIL);
			retState.addMessage("Please enter a name for this device");
		}
		
		if ( roomIdStr != null )
		{
			int roomId = Integer.valueOf(roomIdStr[0]).intValue();
			device.setRoomId(roomId);
		}
		
		return retState;
	}
	
	
	/**
	* Get a summary of the device
	* @param device the device object containing all desired properties.
	* @return the HTML summary of the given device.
	*/
	public abstract String getSummaryHTML(DeviceInstance device);
	
	/**
	* Get the status of the device
	* @param device the device instance.
	* @return the HTML status view
	*/
	public abstract String getStatusHTML(DeviceInstance device);
}
