/*
 * Supplies three kinds of trigger to the event service (dawn detected, dusk detected and a chosen
 * X10 command), each identified by its position in TRIGGERS, which becomes the service id that
 * every switch below dispatches on. matchTrigger checks an incoming HomeEvent whose source is an
 * X10Event against stored trigger properties. For dawn and dusk the address comes from a device
 * instance named by "inst.id"; for a command trigger it comes from the properties themselves.
 * updateListenerTriggerProperties stores edit-form values, getListenerTriggerEditHTML renders that
 * form and getTriggerText describes a trigger. The class keeps no per-instance state.
 */
package com.bradelor.bundle.drivers.x10;

import com.bradelor.bundle.event.ConditionProperties;
import com.bradelor.bundle.event.EventTrigger;
import com.bradelor.bundle.event.HomeEvent;
import com.bradelor.bundle.event.HomeEventListener;
import com.bradelor.bundle.event.TriggerProperties;
import com.bradelor.bundle.event.TriggerService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bradelor.bundle.device.DeviceHTMLUtil;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.driverinterfaces.LightDetectorDriver;
import org.bradelor.drivers.x10.X10Constants;
import org.bradelor.drivers.x10.X10Event;
import org.bradelor.drivers.x10.X10Utils;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

public class X10EventMatcher
implements TriggerService, X10Constants {
	
	/**
	 * Shared logger, written to only when a dawn or dusk match succeeds.
	 */
	private static final Log m_logger
		= LogFactory.getLog(X10EventMatcher.class);

	/**
	 * Each id equals the index of its label in TRIGGERS, because getTriggers passes the loop index
	 * as the id; reordering one without the other swaps what stored triggers mean.
	 */
	protected static final int DETECT_DAWN = 0;
	protected static final int DETECT_DUSK = 1;
	protected static final int X10_COMMAND = 2;
	
	protected static final String TRIGGER_DAWN_DETECT = "Dawn Detected";
	protected static final String TRIGGER_DUSK_DETECT = "Dusk Detected";
	protected static final String TRIGGER_X10_COMMAND = "X10 Command";
	
	/**
	 * Order must follow the ids above: index 0 is dawn, 1 is dusk, 2 is the command trigger.
	 */
	protected static final String[] TRIGGERS = {
		TRIGGER_DAWN_DETECT,
		TRIGGER_DUSK_DETECT,
		TRIGGER_X10_COMMAND
	};
		
	private static final String WHEN_DUSK_TEXT
		= "When dusk is detected on ";
	
	private static final String WHEN_DAWN_TEXT
		= "When dawn is detected on ";
	
	private static final String WHEN_X10_TEXT
		= "When X10 command ";

	/**
	 * Key of the stored command number and, after the prefix, the name of its form field, so the
	 * edit form, the update from a request and matching all agree.
	 */
	public static final String PARAM_X10_COMMAND = "x10command";

	/**
	 * @see TriggerService#getTriggers()
	 */
	public List getTriggers() {
		// A new list is built on each call; each EventTrigger gets its label, its position as
		// service id and this class's name.
		List trigs = new ArrayList();	
		for (int i=0; i<TRIGGERS.length; i++) {
			trigs.add(new EventTrigger(TRIGGERS[i], i,
				X10EventMatcher.class.getName()));
		}
		return trigs;
	}

	/**
	 * @see TriggerService#matchTrigger(EventTrigger, TriggerProperties, HomeEvent)
	 */
	public boolean matchTrigger(EventTrigger trigger,
	TriggerProperties props, HomeEvent event) {
		// Unknown ids, and dawn or dusk triggers with no "inst.id", fall through to return false.
		int serviceId = trigger.getServiceId();
		switch (serviceId) {
		case DETECT_DAWN: {
			// The trigger stores only the device instance id; its address is read from that device
			// each time an event is matched.
			String instId = props.getProperty("inst.id");
			if (instId != null) {
				/* dawn is reported by the sensor as command 3 */
				return checkForMatch(instId,
					"dd.housecode",
					"dd.devcode", event, (byte) 3);
			}
			break;
		}
		case DETECT_DUSK: {
			String instId = props.getProperty("inst.id");
			if (instId != null) {
				/* dusk is reported by the sensor as command 2 */
				return checkForMatch(instId,
					"dd.housecode",
					"dd.devcode", event, (byte) 2);
			}
			break;
		}
		case X10_COMMAND: {
			return checkForGeneralMatch(props, event);
		}
		default: {
			break;
		}
		}
		return false;
	}

	/**
	 * Matches an X10 event against the configured command and,
	 * for addressed commands, the configured address.
	 * @param props
	 * @param event
	 */
	private boolean checkForGeneralMatch(TriggerProperties props,
	HomeEvent event) {
		// Calling getClass requires a non-null source; sources that are not X10Event never match.
		Object evt = event.getSource();
		if (X10Event.class.isAssignableFrom(evt.getClass())) {
			X10Event x10Event = (X10Event) evt;
			char housecode = x10Event.getHousecode();
			int devcode = x10Event.getDevicecode();
			byte command = x10Event.getCommand();
			// For these commands any address matches: an event with command 0 and a stored
			// x10command of "0" returns true whatever its housecode.
			if (command == 6
			||  command == 1
			||  command == 0) {
				/* these commands carry no address,
				* so only the command is compared */
				String matchCommandStr
					= props.getProperty(PARAM_X10_COMMAND);
				if (matchCommandStr != null) {
					// Byte.valueOf throws NumberFormatException if the stored text is not a number
					// in the byte range.
					byte matchCommand = Byte.valueOf(matchCommandStr);
					if (command == matchCommand) {
						return true;
					}
				}
			} else {
				String matchHCStr
					= props.getProperty("housecode");
				String matchDCStr
					= props.getProperty("devcode");
				String matchCommandStr
					= props.getProperty(PARAM_X10_COMMAND);
				// All three properties must be set, otherwise an addressed command never matches.
				if (matchCommandStr != null
				&&  matchDCStr != null && matchHCStr != null) {
					// Only the first character of the stored housecode is compared, so "A" matches
					// housecode 'A'; devcode "5" parses to 5 and must equal the event's device
					// code.
					char matchHC = matchHCStr.charAt(0);
					int matchDC = Integer.valueOf(matchDCStr);
					byte matchCommand = Byte.valueOf(matchCommandStr);
					if (housecode == matchHC && devcode == matchDC
					&&  command == matchCommand) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean checkForMatch(String instId,
	String paramHouseCode, String paramDeviceCode,
	HomeEvent event, byte matchCommand) {
		// The address is looked up on every call, so changing the device's properties changes what
		// existing triggers match.
		DeviceManager mgr = DeviceManager.getInstance();
		DeviceInstance inst = mgr.getDeviceInstance(instId);
		if (inst != null) {
			String hcStr = inst.getProperty(paramHouseCode);
			String dcStr = inst.getProperty(paramDeviceCode);
			if (hcStr != null && dcStr != null) {
				Object evt = event.getSource();
				if (X10Event.class.isAssignableFrom(evt.getClass())) {
					X10Event x10Event = (X10Event) evt;
					char housecode = x10Event.getHousecode();
					int devcode = x10Event.getDevicecode();
					byte command = x10Event.getCommand();
					// Integer.valueOf throws NumberFormatException if the device code property is
					// not numeric.
					int chdevCode = Integer.valueOf(dcStr);
					if (hcStr.charAt(0) == housecode
					&&  chdevCode == devcode
					&&  command == matchCommand) {
						m_logger.info("Motion detected by sensor \""
						+ inst.getName() + "\"");
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * @see TriggerService#updateListenerTriggerProperties(String, EventTrigger,
	 * TriggerProperties, Map)
	 */
	public void updateListenerTriggerProperties(String prefix,
	EventTrigger trigger, TriggerProperties props, Map requestProps) {
		int serviceId = trigger.getServiceId();
		switch (serviceId) {
		case DETECT_DAWN:
		case DETECT_DUSK: {
			// Request values are String arrays, as for multi-valued form parameters; only the
			// first element is kept, and a missing field leaves the stored id unchanged.
			String[] devInst = (String[]) requestProps.get(
				prefix + "inst.id");
			if (devInst != null) {
				String instId = devInst[0];
				props.setProperty("inst.id", instId);
			}
			break;
		}
		case X10_COMMAND: {
			String[] command
				= (String[]) requestProps.get(prefix + PARAM_X10_COMMAND);
			String[] hc
				= (String[]) requestProps.get(prefix 
					+  "housecode");
			String[] dc
				= (String[]) requestProps.get(prefix
					+  "devcode");
			// Nothing is written unless all three fields arrived, so a partial request never
			// leaves a mixed old and new address.
			if (command != null && hc != null && dc != null) {
				props.setProperty(PARAM_X10_COMMAND, command[0]);
				props.setProperty("housecode", hc[0]);
				props.setProperty("devcode", dc[0]);
			}
			
			break;
		}
		default:
			break;
		}
	}

	/**
	 * @see TriggerService#getProducer()
	 */
	public String getProducer() {
		// The same name X10HomeEventProducer passes to its superclass constructor.
		return X10HomeEventProducer.X10_PRODUCER;
	}

	/**
	 * @see com.bradelor.bundle.event.TriggerService#getListenerTriggerEditHTML
	 * (String, EventTrigger, TriggerProperties)
	 */
	public Div getListenerTriggerEditHTML(String prefix,
	EventTrigger trigger, TriggerProperties props) {
			
		int serviceId = trigger.getServiceId();
		Div conts = new Div();
		// Read for every trigger kind but used only as the current choice in the dawn and dusk
		// device select.
		String curVals
			= props.getProperty("inst.id");
		
		switch (serviceId) {
		case DETECT_DAWN:
		case DETECT_DUSK: {
			// Only devices of the light detector driver type are offered; a null select shows the
			// error text instead.
			Select sel = DeviceHTMLUtil.getSelectDeviceByType(
				prefix, curVals,
				LightDetectorDriver.class.getName());
			if (sel != null) {
				if (serviceId == DETECT_DAWN) {
					conts.addChild(WHEN_DAWN_TEXT);
				} else {
					conts.addChild(WHEN_DUSK_TEXT);
				}
				conts.addChild(sel);
			} else {
				conts.addChild("<p class=\"errortext\">"
					+  "No dawn/dusk photosensors installed.</p>");
			}
			break;
		}
		case X10_COMMAND: {
			conts.addChild(WHEN_X10_TEXT);
			String matchHCStr
				= props.getProperty("housecode");
			String matchDCStr
				= props.getProperty("devcode");
			String matchCommandStr
				= props.getProperty(PARAM_X10_COMMAND);
			// The field is named prefix plus PARAM_X10_COMMAND, the key
			// updateListenerTriggerProperties reads back.
			Select cSel = getCommandSelect(prefix, matchCommandStr);
			conts.addChild(cSel);
			conts.addChild(" is received for address");
			
			// Both returned inputs are added, in array order, after the address label.
			Input[] addrs = X10Utils.getAddressSelect(prefix,
				matchHCStr, matchDCStr);
			conts.addChild(addrs[0]);
			conts.addChild(addrs[1]);
			break;
		}
		default:
			break;
		}
		return conts;
	}	

	/**
	 * @see com.bradelor.bundle.event.TriggerService#getTriggerText(EventTrigger,
	 * TriggerProperties)
	 */
	public String getTriggerText(EventTrigger trigger,
	TriggerProperties props) {
		// For dawn and dusk the text stays empty when the referenced device instance no longer
		// exists.
		StringBuffer text = new StringBuffer();
		int serviceId = trigger.getServiceId();
		switch (serviceId) {
		case DETECT_DAWN: {
			DeviceInstance inst = getInst(props);
			if (inst != null) {
				text.append(WHEN_DAWN_TEXT);
				text.append(inst.getName());
			}
			break;
		}
		case DETECT_DUSK: {
			DeviceInstance inst = getInst(props);
			if (inst != null) {
				text.append(WHEN_DUSK_TEXT);
				text.append(inst.getName());
			}
			break;
		}
		case X10_COMMAND: {
			text.append(WHEN_X10_TEXT);
			String matchHCStr
				= props.getProperty("housecode");
			String matchDCStr
				= props.getProperty("devcode");
			String matchCommandStr
				= props.getProperty(PARAM_X10_COMMAND);
			text.append("\"");
			text.append(X10Utils.getCommandText(matchCommandStr));
			text.append("\" is received for address ");
			// Housecode and device code are joined with no separator, so "A" and "5" give "A5".
			text.append(matchHCStr).append(matchDCStr);
			break;
		}
		default:
			break;
		}
		return text.toString();
	}

	/**
	 * Looks up the device instance referenced by the properties.
	 * @param props
	 * @return DeviceInstance, or null if none is found
	 */
	private DeviceInstance getInst(ConditionProperties props) {
		// Returns null both when no id is stored and when the device manager has no instance for
		// it.
		String instId
			= props.getProperty("inst.id");
		if (instId != null) {
			DeviceManager mgr = DeviceManager.getInstance();
			DeviceInstance inst = mgr.getDeviceInstance(instId);
			if (inst != null) {
				return inst;
			}
		}
		return null;
	}
	
	/**
	 * @see TriggerService#enable(HomeEventListener)
	 */
	public void enable(HomeEventListener listener) {
		/* this matcher listens to X10 events and therefore
		* does not need special notification regarding enable */
	}

	/**
	 * @see TriggerService#disable(HomeEventListener)
	 */
	public void disable(HomeEventListener listener) {
		/* ignored for reasons described in comment above */
	}

	/**
	 * The current command is wrapped in a one-element array to mark it selected; with no stored
	 * command, null leaves nothing preselected. The options come from X10_COMMANDS of the
	 * implemented X10Constants.
	 */
	private Select getCommandSelect(String prefix, String matchCommandStr) {
		Object[] curVal = null;
		if (matchCommandStr != null) {
			curVal = new Object[1];
			curVal[0] = matchCommandStr;
		}
		Select sel = new Select(prefix + PARAM_X10_COMMAND,
			false, curVal, X10_COMMANDS);
		return sel;
	}

}
