package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.device.DeviceHTMLUtil;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Select;

/**
 * Action service that starts, stops or resets a stopwatch device.
 */
public class StopwatchActionService implements ActionService {

	/**
	 * Action string. Must also add to the array of names below
	 */
	public static final String ACTION_STOPWATCH = "Stopwatch Action";

	/**
	 * Stopwatch actions provided
	 */
	protected static final String[] ACTIONS = { ACTION_STOPWATCH };
	
	/** Definitions for the action IDs */
	private static final int ACTION_START = 0;
	/**
	 * These ids are also indexes into ACTION_STRS, so that array must keep the order start, stop,
	 * reset.
	 */
	private static final int ACTION_STOP = 1;
	private static final int ACTION_RESET = 2;
	
	/** The actions that timers can perform. */
	private static List m_acts = new ArrayList();
	
	/** HTML property names */
	private static final String PROP_ACTION_TYPE = "stopwatch.action.type";
	
	/**
	 * Definitions of the action strings
	 */
	private static final String[] ACTION_STRS = { "start", "stop", "reset" };
	
	static {
		for (int i = 0; i < ACTIONS.length; i++) {
			// Only one EventAction is registered; start, stop or reset is chosen by the stored
			// PROP_ACTION_TYPE, not by the service id.
			EventAction act = new EventAction(ACTIONS[i], i, 
					StopwatchActionService.class.getName());
			m_acts.add(act);
		}
	}

	/**
	 * Get the actionsd supported by this service.
	 * 
	 * @return The action list
	 */
	public List getActions() {
		return m_acts;
	}

	/**
	 * Execute the action requested.
	 * 
	 * @param action The action to execute
	 * @param props The properties of this action instance
	 * @param list The listener that triggered the action
	 */
	public void execute(EventAction action, ActionProperties props, HomeEventListener list) {
		String actTypeStr = props.getProperty(PROP_ACTION_TYPE);
		// This key must match the one written in updateListenerActionProperties.
		String devId = props.getProperty("inst.id");
		
		// Nothing happens unless both an action type and a device id were stored, and a device
		// that no longer exists is ignored.
		if ( (actTypeStr != null) && (devId != null) ) {
			DeviceManager mgr = DeviceManager.getInstance();
			DeviceInstance inst = mgr.getDeviceInstance(devId);

			// check device exists
			if (inst != null) {
				// check device is the right type
				BradeLorDriver drv = mgr.getDeviceDriver(inst.getDeviceId());
				// A device whose driver is not a StopwatchDriver is skipped, so a stored id for
				// another device type does nothing.
				if (StopwatchDriver.class.isAssignableFrom(drv.getClass())) {
					StopwatchDriver sdrv = (StopwatchDriver) drv;
					// The stored value is the option index as text, e.g. "1" selects ACTION_STOP;
					// a non-numeric value throws NumberFormatException.
					int actType = Integer.valueOf(actTypeStr).intValue();
					switch (actType) {
						case ACTION_START:
							sdrv.start(inst);
							break;
						case ACTION_STOP:
							sdrv.stop(inst);
							break;
						case ACTION_RESET:
							sdrv.reset(inst);
							break;
					}
				}
				
			}
		}
	}

	/**
     * <p>
     * Get a summary of HTML to control this service
     * </p>
     * 
     * @param prefix
     *            Form element prefix
     * @param action
     *            Event Action
     * @param props
     *            List of properties for this action instance 
     * @return Rendered HTML friendly display code
     */
	public Div getListenerActionEditHTML(String prefix,
			EventAction action, ActionProperties props) {
		Div content = new Div();
		
		DeviceManager instance = DeviceManager.getInstance();
		List devs = instance.getDeviceInstancesByType(StopwatchDriver.class.getName());
		// With no stopwatch devices only an error message is shown, so no fields are submitted and
		// the stored properties stay as they were.
		if ( (devs != null) && (devs.size() > 0) ) {
			// select the action to perform
			Object[] curVal = new Object[] { props.getProperty(PROP_ACTION_TYPE) };
			Object[] as = new Object[ACTION_STRS.length];
			for (int i = 0; i < as.length; i++) {
				// Each option is {value, label}, e.g. {"2", "reset"}; the value is what gets
				// stored and parsed back in execute.
				as[i] = new String[] { String.valueOf(i), ACTION_STRS[i] };
			}
			Select actions = new Select(prefix + PROP_ACTION_TYPE, false, curVal, as);
			content.addChild(actions);
			
			// select the stopwatch to perform the action on
			String curDevId = props.getProperty("inst.id");
			Select timers = DeviceHTMLUtil.getDeviceSelect(devs, prefix, curDevId);
			content.addChild(timers);
		} else {
			content.addChild("<p class=\"errortext\">No stopwatch devices present.</p>");
		}
		
		return content;
	}

	/**
	 * <p>
	 * Update the event details from updates submitted by the user.
	 * </p>
	 * 
	 * @param prefix
	 *            Form element prefix
	 * @param action
	 *            Event action
	 * @param props
	 *            List of properties for this action instance
	 * @param requestProps
	 *            Properties submitted by the user
	 */
	public void updateListenerActionProperties(String prefix,
			EventAction action, ActionProperties props, Map requestProps) {
		String[] instId = (String[]) requestProps.get(prefix + "inst.id");
		String[] evtType = (String[]) requestProps.get(prefix + PROP_ACTION_TYPE);
		
		if (instId != null) {
			// Only the first value of each field is kept; an absent field keeps its earlier
			// setting.
			props.setProperty("inst.id", instId[0]);
		}
		if (evtType != null) {
			props.setProperty(PROP_ACTION_TYPE, evtType[0]);
		}
	}

	/**
	 * Generate text that describes the action to be performed.
	 * 
	 * @param action The action that is to be performed
	 * @param props The properties of this action instance
	 * @return The description of the action as a string
	 */
	public String getActionText(EventAction action, ActionProperties props) {
		StringBuffer buff = new StringBuffer();
		String actTypeStr = props.getProperty(PROP_ACTION_TYPE);
		String devId = props.getProperty("inst.id");
		// If either property is missing the text is empty; a deleted device gives an error
		// paragraph instead.
		if ( (actTypeStr != null) && (devId != null) ) {
			DeviceManager mgr = DeviceManager.getInstance();
			DeviceInstance inst = mgr.getDeviceInstance(devId);
			if (inst != null) {
				int actType = Integer.valueOf(actTypeStr).intValue();
				switch (actType) {
					case ACTION_START:
						buff.append("Start ").append(inst.getName());
						break;
					case ACTION_STOP:
						buff.append("Stop ").append(inst.getName());
						break;
					case ACTION_RESET:
						buff.append("Reset ").append(inst.getName());
						break;
				}
			} else {
				buff.append("<p class=\"errortext\">Invalid event action. Missing device.</p>");
			}
		}
		return buff.toString();
	}

}
