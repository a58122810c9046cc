package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.bundle.device.DeviceHTMLUtil;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.driverinterfaces.BinaryControllerDriver;
import org.bradelor.driverinterfaces.IODeviceDriver;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

/**
 * Action service that turns a device on or off: a binary controller through its driver, or one
 * output of an IO device. The timers pages add these actions by name.
 */
public class DeviceActionService implements ActionService {

	public static final String ACTION_TURN_ON = "Turn On";
	public static final String ACTION_TURN_OFF = "Turn Off";

	/**
	 * The index becomes the action's service id, so DO_TURN_ON and DO_TURN_OFF must match these
	 * positions.
	 */
	protected static final String[] ACTIONS = { ACTION_TURN_ON, ACTION_TURN_OFF };

	private static final int DO_TURN_ON = 0;
	private static final int DO_TURN_OFF = 1;

	/** The device instance to switch */
	private static final String PROP_INST_ID = "inst.id";
	/** The output of an IO device to switch */
	private static final String PROP_NODE_ID = "casact.nodeid";

	private static final String[] DEVICE_TYPES = { BinaryControllerDriver.class.getName(),
			IODeviceDriver.class.getName() };

	private static List m_acts = new ArrayList();

	static {
		for (int i = 0; i < ACTIONS.length; i++) {
			m_acts.add(new EventAction(ACTIONS[i], i, DeviceActionService.class.getName()));
		}
	}

	public List getActions() {
		return m_acts;
	}

	/**
	 * Does nothing unless the device still exists and its driver can switch it; an IO device is
	 * switched only when an output is stored.
	 */
	public void execute(EventAction action, ActionProperties props, HomeEventListener listener) {
		DeviceManager mgr = DeviceManager.getInstance();
		DeviceInstance inst = mgr.getDeviceInstance(props.getProperty(PROP_INST_ID));
		if (inst != null) {
			BradeLorDriver drv = mgr.getDeviceDriver(inst.getDeviceId());
			boolean on = action.getServiceId() == DO_TURN_ON;
			String nodeStr = props.getProperty(PROP_NODE_ID);
			if (drv instanceof IODeviceDriver && nodeStr != null) {
				int node = Integer.valueOf(nodeStr).intValue();
				if (on) {
					((IODeviceDriver) drv).turnOnOutput(node, inst);
				} else {
					((IODeviceDriver) drv).turnOffOutput(node, inst);
				}
			} else if (drv instanceof BinaryControllerDriver) {
				if (on) {
					((BinaryControllerDriver) drv).turnOn(inst);
				} else {
					((BinaryControllerDriver) drv).turnOff(inst);
				}
			}
		}
	}

	public Div getListenerActionEditHTML(String prefix, EventAction action, ActionProperties props) {
		Div content = new Div();
		Select devs = DeviceHTMLUtil.getSelectDeviceByType(prefix, props.getProperty(PROP_INST_ID), DEVICE_TYPES);
		if (devs != null) {
			content.addChild(action.getServiceId() == DO_TURN_ON ? "turn on " : "turn off ");
			content.addChild(devs);
			String node = props.getProperty(PROP_NODE_ID);
			content.addChild(" output (IO devices) ");
			content.addChild(new Input(prefix + PROP_NODE_ID, "text", node != null ? node : ""));
		} else {
			content.addChild("<p class=\"errortext\">No on/off devices present.</p>");
		}
		return content;
	}

	/**
	 * An empty output clears it, so the device is switched as a whole.
	 */
	public void updateListenerActionProperties(String prefix, EventAction action, ActionProperties props,
			Map requestProps) {
		String[] instId = (String[]) requestProps.get(prefix + PROP_INST_ID);
		String[] nodeId = (String[]) requestProps.get(prefix + PROP_NODE_ID);
		if (instId != null) {
			props.setProperty(PROP_INST_ID, instId[0]);
		}
		if (nodeId != null) {
			if (nodeId[0].length() > 0) {
				props.setProperty(PROP_NODE_ID, nodeId[0]);
			} else {
				props.getProperties().remove(PROP_NODE_ID);
			}
		}
	}

	public String getActionText(EventAction action, ActionProperties props) {
		StringBuffer buff = new StringBuffer();
		String devId = props.getProperty(PROP_INST_ID);
		if (devId != null) {
			DeviceInstance inst = DeviceManager.getInstance().getDeviceInstance(devId);
			if (inst != null) {
				buff.append(action.getServiceId() == DO_TURN_ON ? "turn on " : "turn off ").append(inst.getName());
				if (props.getProperty(PROP_NODE_ID) != null) {
					buff.append(" output ").append(props.getProperty(PROP_NODE_ID));
				}
			} else {
				buff.append("<p class=\"errortext\">Invalid event action. Missing device.</p>");
			}
		}
		return buff.toString();
	}
}
