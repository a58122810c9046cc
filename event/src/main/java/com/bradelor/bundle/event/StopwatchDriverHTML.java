/*
 * Renders and edits stopwatch device settings as HTML. getSummaryHTML builds a header plus one
 * line picked by the stored type, and getStatusHTML returns that same text. The edit form adds a
 * type selector and a countdown period field to the base form. updateDeviceProperties writes those
 * two fields back only when they parse as integers and marks the update failed otherwise.
 */
package com.bradelor.bundle.event;

import java.util.Map;

import org.bradelor.bundle.device.AbstractHelper;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceUpdateDetails;
import org.bradelor.utils.html.Form;
import org.bradelor.utils.html.Header;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

/**
 * <p>
 * HTML display for the device
 * </p>
 */
public class StopwatchDriverHTML extends AbstractHelper implements StopwatchConstants {
    
	/**
	 * <p>
	 * Get a summary of HTML code for the service.
	 * </p>
	 * 
	 * @param inst Device instance
	 * @return HTML rendered friendly display code
	 */
	public String getSummaryHTML(DeviceInstance inst) {
	    String typeStr, period;
		int type;
	    StringBuffer buff = new StringBuffer();
	    buff.append(new Header(1, "Stopwatch Device - " + inst.getName()));
	    
	    typeStr = inst.getProperty(PARAM_STOPWATCH_TYPE);
	    // With no stored type, only the header is returned, and a number that matches no case adds
	    // nothing either.
	    if (typeStr != null) {
	        type = Integer.valueOf(typeStr).intValue();
	    	switch (type) {
		        case TYPE_COUNTDOWN_SINGLE:
		            // The period is shown as stored, in seconds, which is how the driver reads it
		            // when scheduling.
		            period = inst.getProperty(PARAM_MAX_VALUE);
		            buff.append("<p>Countdown once only for ").append(period).append(" seconds</p>");
		            break;
		        case TYPE_COUNTDOWN_REPEAT:
		            period = inst.getProperty(PARAM_MAX_VALUE);
		            buff.append("<p>Repeating countdown for ").append(period).append(" seconds</p>");
		            break;
		        case TYPE_STOPWATCH:
		            buff.append("<p>Standard count up stopwatch</p>");
		            break;
	    	}
	    }
	    return buff.toString();
	}

	/**
	 * <p>
	 * Get the status HTML for the service.
	 * </p>
	 * 
	 * @param inst Device instance
	 * @return HTML friendly display code
	 */
	public String getStatusHTML(DeviceInstance inst) {
		// Status shows the configured type, not whether the stopwatch is counting.
		return this.getSummaryHTML(inst);
	}

    /**
     * @see org.bradelor.bundle.device.AbstractHelper#getHTMLEditForm(
     *      org.bradelor.bundle.device.DeviceInstance, org.bradelor.utils.html.Form)
     */
    public void getHTMLEditForm(DeviceInstance device, Form form) {
        super.getHTMLEditForm(device, form);
        
		// Each option is a {value, label} pair whose value is its index, so "Countdown once" at
		// index 0 stores "0", matching TYPE_COUNTDOWN_SINGLE.
		Object[] ts = new Object[SP_TYPES.length];
		for (int i = 0; i < ts.length; i++) {
			ts[i] = new String[] { String.valueOf(i), SP_TYPES[i] };
		}
		// The field name is the property key itself, which is the key updateDeviceProperties reads
		// back.
		Select tsel = new Select(PARAM_STOPWATCH_TYPE, false, new Object[] { device.getProperty(PARAM_STOPWATCH_TYPE)}, ts);
		form.addInput("Stopwatch Type", tsel);
		
		Input period = new Input(PARAM_MAX_VALUE, "text", device.getProperty(PARAM_MAX_VALUE));
		form.addInput("Countdown Period", period); 
    }
    
	/**
	 * @see org.bradelor.bundle.device.AbstractHelper#updateDeviceProperties(
	 *      org.bradelor.bundle.device.DeviceInstance, java.util.Map)
	 */
	public DeviceUpdateDetails updateDeviceProperties(
		    DeviceInstance device, Map parameterMap) {
		// The base class handles the common fields first, and its result is set to FAIL below if
		// either value is bad.
		DeviceUpdateDetails dud = super.updateDeviceProperties(device, parameterMap);
		
		String[] periodStr = (String[]) parameterMap.get(PARAM_MAX_VALUE);
		if (periodStr != null) {
			try {
				// Parsing only validates, and the submitted string is stored: "30" is saved as
				// "30", while "30s" throws and keeps the old value.
				Integer.parseInt(periodStr[0]);
				device.setProperty(PARAM_MAX_VALUE, periodStr[0]);
			} catch (NumberFormatException e) {
				dud.setStatus(DeviceUpdateDetails.FAIL);
				dud.addMessage("Invalid number entered for countdown period. Please enter a valid number.");
			}
		}
		
		String[] typeStr = (String[]) parameterMap.get(PARAM_STOPWATCH_TYPE);
		if (typeStr != null) {
			try {
				// Only the first submitted value is checked and stored, the same way as the
				// period.
				Integer.parseInt(typeStr[0]);
				device.setProperty(PARAM_STOPWATCH_TYPE, typeStr[0]);
			} catch (NumberFormatException e) {
				dud.setStatus(DeviceUpdateDetails.FAIL);
				dud.addMessage("Invalid number entered for stopwatch type.");
			}
		}
		return dud;
	}
	
}
