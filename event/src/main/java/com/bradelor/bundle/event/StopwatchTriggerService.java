/*
 * Supplies stopwatch triggers and conditions to the event rules. Both lists are built once in the
 * static block, each entry carrying an index as its service id, and that id later picks the text,
 * the form fields and the check applied. Each rule keeps the chosen device id and its settings as
 * string properties, written from posted form fields and read back when matching and when
 * describing the rule. Triggers and conditions share one set of property keys and one form update.
 */
package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.device.DeviceHTMLUtil;
import org.bradelor.bundle.device.DeviceInstance;
import org.bradelor.bundle.device.DeviceManager;
import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;

/**
 * Triggers on the events of a stopwatch device (reset, start, stop, expired), as the
 * StopwatchProducer fires them, and conditions on a stopwatch's state.
 */
public class StopwatchTriggerService implements TriggerService, ConditionService {

	/**
	 * Trigger names, indexed by StopwatchEvent type; the type is the trigger's service id.
	 */
	private static final String[] TRIGGERS = { "Stopwatch Reset", "Stopwatch Started",
			"Stopwatch Stopped", "Stopwatch Expired" };
	/**
	 * In the same order as TRIGGERS; indexed by service id in both the edit form and the trigger
	 * text.
	 */
	private static final String[] TRIGGER_TEXT = { "is reset", "starts", "stops", "expires" };

	/**
	 * Condition names; the index is the condition's service id.
	 */
	private static final String[] CONDITIONS = { "Stopwatch Is Counting", "Stopwatch Count" };
	/**
	 * These must match the positions in CONDITIONS.
	 */
	private static final int COND_COUNTING = 0;
	private static final int COND_COUNT = 1;

	private static final String PROP_INST_ID = "inst.id";
	/** "true" when the condition wants the stopwatch counting, "false" when stopped */
	private static final String PROP_COUNTING = "stopwatch.counting";
	/** "less" or "more" */
	private static final String PROP_COMPARE = "stopwatch.compare";
	/** count in seconds */
	private static final String PROP_COUNT = "stopwatch.count";

	/**
	 * The first string of each pair is the value that match and getConditionText later read back
	 * from the property; the second is the text shown.
	 */
	private static final Object[] COUNTING_VALS = { new String[] { "true", "is counting" },
			new String[] { "false", "is not counting" } };
	private static final Object[] COMPARE_VALS = { new String[] { "less", "less than" },
			new String[] { "more", "more than" } };

	private static List m_trigs = new ArrayList();
	private static List m_conds = new ArrayList();

	static {
		// Each event type is used directly as an index into TRIGGERS, so every type in
		// TIMER_EVENTS must lie from 0 to 3.
		for (int i = 0; i < StopwatchEvent.TIMER_EVENTS.length; i++) {
			int type = StopwatchEvent.TIMER_EVENTS[i];
			m_trigs.add(new EventTrigger(TRIGGERS[type], type, StopwatchTriggerService.class.getName()));
		}
		for (int i = 0; i < CONDITIONS.length; i++) {
			m_conds.add(new EventCondition(CONDITIONS[i], i, StopwatchTriggerService.class.getName()));
		}
	}

	public List getTriggers() {
		return m_trigs;
	}

	public List getConditions() {
		return m_conds;
	}

	public String getProducer() {
		return StopwatchProducer.NAME;
	}

	/**
	 * Matches a stopwatch event of the trigger's type from the chosen device.
	 */
	public boolean matchTrigger(EventTrigger trigger, TriggerProperties props, HomeEvent event) {
		Object src = event.getSource();
		if (src instanceof StopwatchEvent) {
			StopwatchEvent se = (StopwatchEvent) src;
			// equals is called on the event's id, so an unset device property gives false. For
			// example, a stop event, type 2, matches only the Stopwatch Stopped trigger for that
			// same device.
			return se.getType() == trigger.getServiceId()
					&& se.getSourceInstanceId().equals(props.getProperty(PROP_INST_ID));
		}
		return false;
	}

	/**
	 * Checks the chosen stopwatch's state; false when the device or its settings are missing.
	 */
	public boolean match(EventCondition condition, ConditionProperties props, HomeEvent event) {
		DeviceManager mgr = DeviceManager.getInstance();
		DeviceInstance inst = mgr.getDeviceInstance(props.getProperty(PROP_INST_ID));
		// Any device whose driver is not a StopwatchDriver makes the condition false.
		if (inst != null && mgr.getDeviceDriver(inst.getDeviceId()) instanceof StopwatchDriver) {
			StopwatchDriver drv = (StopwatchDriver) mgr.getDeviceDriver(inst.getDeviceId());
			switch (condition.getServiceId()) {
				case COND_COUNTING:
					String counting = props.getProperty(PROP_COUNTING);
					// Boolean.valueOf is true only for "true", ignoring case, so any other stored
					// text asks for a stopped stopwatch.
					return counting != null && drv.isCounting(inst) == Boolean.valueOf(counting).booleanValue();
				case COND_COUNT:
					String compare = props.getProperty(PROP_COMPARE);
					String countStr = props.getProperty(PROP_COUNT);
					if (compare != null && countStr != null) {
						int count = drv.getCount(inst);
						int limit = Integer.valueOf(countStr).intValue();
						// Any compare value other than "less" is treated as more. Both tests are
						// strict: a count of 30 against a limit of 30 matches neither.
						return compare.equals("less") ? count < limit : count > limit;
					}
					// Missing settings leave the switch and give false, as does an unknown service
					// id.
					break;
			}
		}
		return false;
	}

	public Div getListenerTriggerEditHTML(String prefix, EventTrigger trigger, TriggerProperties props) {
		Div content = getDeviceSelect(prefix, props);
		// TriggerProperties is passed where ConditionProperties is declared, so it must be a
		// subtype of it.
		content.addChild(" " + TRIGGER_TEXT[trigger.getServiceId()]);
		return content;
	}

	public Div getListenerConditionEditHTML(String prefix, EventCondition condition, ConditionProperties props) {
		Div content = getDeviceSelect(prefix, props);
		switch (condition.getServiceId()) {
			case COND_COUNTING:
				content.addChild(new Select(prefix + PROP_COUNTING, false,
						new Object[] { props.getProperty(PROP_COUNTING) }, COUNTING_VALS));
				break;
			case COND_COUNT:
				content.addChild(" count is ");
				content.addChild(new Select(prefix + PROP_COMPARE, false,
						new Object[] { props.getProperty(PROP_COMPARE) }, COMPARE_VALS));
				String count = props.getProperty(PROP_COUNT);
				// An unset count shows as 0.
				content.addChild(new Input(prefix + PROP_COUNT, "text", count != null ? count : "0"));
				content.addChild(" seconds");
				break;
		}
		return content;
	}

	/**
	 * "Stopwatch" and the device select, as StopwatchActionService offers it.
	 */
	private Div getDeviceSelect(String prefix, ConditionProperties props) {
		Div content = new Div();
		List devs = DeviceManager.getInstance().getDeviceInstancesByType(StopwatchDriver.class.getName());
		Select sel = DeviceHTMLUtil.getDeviceSelect(devs, prefix, props.getProperty(PROP_INST_ID));
		// A null select means there is no stopwatch device, and the error text takes its place.
		if (sel != null) {
			content.addChild("Stopwatch ");
			content.addChild(sel);
		} else {
			content.addChild("<p class=\"errortext\">No stopwatch devices present.</p>");
		}
		return content;
	}

	public void updateListenerTriggerProperties(String prefix, EventTrigger trigger, TriggerProperties props,
			Map requestProps) {
		// Reusing the condition update needs EventTrigger and TriggerProperties to be assignable
		// to EventCondition and ConditionProperties; the trigger form posts no counting or compare
		// field, so those stay as they are.
		updateListenerConditionProperties(prefix, trigger, props, requestProps);
	}

	/**
	 * Only the first value of each posted field is kept; absent fields keep their setting.
	 */
	public void updateListenerConditionProperties(String prefix, EventCondition condition,
			ConditionProperties props, Map requestProps) {
		String[] keys = { PROP_INST_ID, PROP_COUNTING, PROP_COMPARE, PROP_COUNT };
		for (int i = 0; i < keys.length; i++) {
			String[] val = (String[]) requestProps.get(prefix + keys[i]);
			if (val != null) {
				props.setProperty(keys[i], val[0]);
			}
		}
	}

	public String getTriggerText(EventTrigger trigger, TriggerProperties props) {
		DeviceInstance inst = DeviceManager.getInstance().getDeviceInstance(props.getProperty(PROP_INST_ID));
		if (inst != null) {
			return "When stopwatch " + inst.getName() + " " + TRIGGER_TEXT[trigger.getServiceId()];
		}
		// An empty string when the device is unset or no longer exists.
		return "";
	}

	public String getConditionText(EventCondition condition, ConditionProperties props) {
		StringBuffer text = new StringBuffer();
		DeviceInstance inst = DeviceManager.getInstance().getDeviceInstance(props.getProperty(PROP_INST_ID));
		if (inst != null) {
			text.append("stopwatch ").append(inst.getName());
			switch (condition.getServiceId()) {
				case COND_COUNTING:
					// An unset counting property reads as false, giving "is not counting".
					text.append(Boolean.valueOf(props.getProperty(PROP_COUNTING)).booleanValue()
							? " is counting" : " is not counting");
					break;
				case COND_COUNT:
					// The stored less or more is followed by "than", e.g. "count is less than 60
					// seconds".
					text.append(" count is ").append(props.getProperty(PROP_COMPARE)).append(" than ")
							.append(props.getProperty(PROP_COUNT)).append(" seconds");
					break;
			}
		}
		// Empty when the device no longer exists.
		return text.toString();
	}

	/**
	 * Stopwatch triggers are fed by the StopwatchProducer, so nothing is scheduled here.
	 */
	public void enable(HomeEventListener listener) {
	}

	/**
	 * There is nothing to undo, since enable schedules nothing.
	 */
	public void disable(HomeEventListener listener) {
	}
}
