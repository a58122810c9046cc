/*
 * Supplies two event actions: switching one listener on or off by its id, and switching every
 * listener of one event type on or off. The actions are built once into a static list, and each
 * action's service id is its index in ACTIONS; execute, getListenerActionEditHTML and
 * getActionText all branch on that id. The edit HTML names its form fields as prefix plus a
 * property key, updateListenerActionProperties reads those same names back into the
 * ActionProperties, and execute and getActionText then read the stored strings. Where
 * Input.checkboxValue is false for the stored enable value, the action disables; otherwise it
 * enables.
 */
package com.bradelor.bundle.event;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bradelor.utils.html.Div;
import org.bradelor.utils.html.Input;
import org.bradelor.utils.html.Select;
import org.bradelor.utils.html.Table;

/**
 * An event that enables & disables listeners
 */
public class EventEnableActionService implements ActionService {

	
	/**
	 * Shared by every instance; getActions hands out this same list, so a change made by a caller
	 * is seen by all instances.
	 */
	private static List m_acts = new ArrayList();

	public static final String ACTION_ENABLE_STR = "Enable/Disable Event";	
	public static final String ACTION_ENABLE_ALL_STR = "Enable/Disable Event Type";
	
	protected static final String[] ACTIONS = new String[] {
			ACTION_ENABLE_STR,
			ACTION_ENABLE_ALL_STR	
	};

	/**
	 * These must equal the positions of the matching labels in ACTIONS, because the static block
	 * uses each label's index as its service id.
	 */
	private static final int ACTION_BYID = 0;
	private static final int ACTION_BYTYPE = 1;
	
	/**
	 * Keys in the stored ActionProperties; the form fields use the same keys with the caller's
	 * prefix in front.
	 */
	private static final String PROP_EVENT_ID = "event.action.id";
	private static final String PROP_EVENT_TYPE = "event.type.id";
    private static final String PROP_ENDIS = "event.action.type";

    
    // Build one action per entry in ACTIONS, using the index as service id
    static {
		// For example, "Enable/Disable Event" gets service id 0 (ACTION_BYID) and "Enable/Disable
		// Event Type" gets service id 1 (ACTION_BYTYPE).
		for (int i=0; i< ACTIONS.length; i++) {
			
			// Every action carries this class name as its service name.
			EventAction act = new EventAction(ACTIONS[i], i, EventEnableActionService.class.getName());
			
			m_acts.add(act);
		}
    }
    
    
	public EventEnableActionService() {
		
	}
	
	public List getActions() {
		
		
		return m_acts;

	}
	
	public void execute(EventAction action, ActionProperties props,
			HomeEventListener listener) {
        
		// Read before the switch because both branches use the enable/disable value.
		String evtActStr = props.getProperty(PROP_ENDIS);	
		
		int serviceId = action.getServiceId();
        switch(serviceId) {
        case ACTION_BYID:
		
            // get id of event to be modified
        	String evtIdStr = props.getProperty(PROP_EVENT_ID);
        	// Nothing happens while either property is unset, as for an action not yet configured;
        	// a non-numeric id makes Integer.valueOf throw NumberFormatException.
        	if (evtActStr != null && evtIdStr != null) {
            	
        		int evtId = Integer.valueOf(evtIdStr).intValue();
        		
        		EventService service = EventService.getInstance();
        		
        		if (evtActStr != null && Input.checkboxValue(evtActStr) == false) {

        			service.enableListener(evtId, false);
        		}
        		else {

        			service.enableListener(evtId, true);

        		}
        	}
        	break;
        	
        case ACTION_BYTYPE:
            // get type of event to be modified
        	String evtTypeStr = props.getProperty(PROP_EVENT_TYPE);
        	if (evtActStr != null && evtTypeStr != null) {
            	
        		int type = Integer.valueOf(evtTypeStr).intValue();
        		
        		EventService service = EventService.getInstance();

        		// Every listener in the returned list is set to the same state; a null or empty
        		// list changes nothing.
        		List lists = service.getHomeEventListeners(type, false);
        		
        		// Stays false only when checkboxValue rejects the stored value; any other stored
        		// value enables.
        		boolean enable = false;
        		if (evtActStr != null && Input.checkboxValue(evtActStr) == false) {

        		}
        		else {
        			enable = true;
        		}

        		if (lists != null && lists.size() > 0) {

        			Iterator iter = lists.iterator(); 
        			while (iter.hasNext()) {
        				HomeEventListener hevt = (HomeEventListener)iter.next();
        				service.enableListener(hevt.getId(), enable);
        			}
        		}
        	}
        	break;
        }
	}

	
	public Div getListenerActionEditHTML(String prefix, EventAction action,
			ActionProperties props) {
		
		EventService service = EventService.getInstance();
		
		Div content = new Div();
		
		Table t = new Table();
		Table.Row r = t.addRow();
		
		r.addColumn("Disable");
		// Both radios share one name, so the form submits a single value, "off" or "on".
		Input off = new Input(prefix + PROP_ENDIS, "radio", "off");
		r.addColumn(off);
		
		r.addColumn("Enable");
		Input on = new Input(prefix + PROP_ENDIS, "radio", "on");
		r.addColumn(on);

		String curEvtType = props.getProperty(PROP_ENDIS);

		// With no stored value yet, Enable is the preselected choice.
		if (curEvtType != null && Input.checkboxValue(curEvtType) == false) {
			off.setChecked(true);
		}
		else {
			on.setChecked(true);
		}	
		
        // if we have an event id, get it
        int serviceId = action.getServiceId();

        switch(serviceId) {
        case ACTION_BYID: {
        	
        	String curEvtId = props.getProperty(PROP_EVENT_ID);
        	// The current event id, if any, is passed so the selector can show it as chosen.
        	Select events = service.getEventSelect(prefix + PROP_EVENT_ID, curEvtId, HomeEventListener.TYPE_ALL);
            r.addColumn("event");
            r.addColumn(events);
            break;
        }
        
        case ACTION_BYTYPE:
        	String curTypeIdStr = props.getProperty(PROP_EVENT_TYPE);
            // With no stored type yet, the selector falls back to TYPE_USER.
            int type = HomeEventListener.TYPE_USER;
            if (curTypeIdStr != null) {
            	type = Integer.valueOf(curTypeIdStr).intValue();
            }
        	
        	Select events = service.getEventTypeSelect(prefix + PROP_EVENT_TYPE, type);
            r.addColumn("events of type");
            r.addColumn(events);
        	break;
        }
        	
        
        content.addChild(t);
		return content;

		
	}

	public void updateListenerActionProperties(String prefix,
			EventAction action, ActionProperties props, Map requestProps) {

        // Request values arrive as String arrays and only the first element is kept. Each property
        // is written only when its field was submitted, so a field missing from the form leaves
        // the stored value untouched, as the type field does for the by-id action.
        String[] evtId = (String[])requestProps.get(prefix + PROP_EVENT_ID);
        // Holds the submitted on/off radio value, not an event type.
        String[] evtType = (String[])requestProps.get(prefix + PROP_ENDIS);
        String[] evtTypeId = (String[])requestProps.get(prefix + PROP_EVENT_TYPE);

    	if (evtId != null) {
    		props.setProperty(PROP_EVENT_ID,evtId[0]);
    	}
        
    	if (evtType != null) {
    		props.setProperty(PROP_ENDIS,evtType[0]);
    	}
    	
    	if (evtTypeId != null) {
    		props.setProperty(PROP_EVENT_TYPE,evtTypeId[0]);
    	}

	}

	public String getActionText(EventAction action, ActionProperties props) {

		StringBuffer buff = new StringBuffer();
		
		String curActType = props.getProperty(PROP_ENDIS);
		
		int serviceId = action.getServiceId();
        switch(serviceId) {
        
        case ACTION_BYID:
        	
		
            // get id of event to be modified
        	String evtIdStr = props.getProperty(PROP_EVENT_ID);
        	
        	// Both properties must be set for any text to be produced.
        	if (evtIdStr != null && curActType != null) {
            	
        		int evtId = Integer.valueOf(evtIdStr).intValue();
        		
        		EventService service = EventService.getInstance();
        		// If no listener exists for this id, an HTML error paragraph is appended instead
        		// of a description.
        		HomeEventListener hevt = service.getHomeEventListener(evtId);
        		
        		if (hevt != null) {
        			
        			if (curActType != null && Input.checkboxValue(curActType) == false) {
        			    	
        				buff.append("Disable event ");
        				buff.append(hevt.getName());
        			}
        			else {
        				
        				buff.append("Enable event ");
        				buff.append(hevt.getName());
        			}
        		}
            	else {
            		
        			buff.append("<p class=\"errortext\">Invalid event action. Missing event.</p>");
            	}
        	}
        	break;
        	
        case ACTION_BYTYPE:
            // get type of event to be modified
        	String evtTypeIdStr = props.getProperty(PROP_EVENT_TYPE);

        	if (evtTypeIdStr != null && curActType != null) {
            	
        		int typeId = Integer.valueOf(evtTypeIdStr).intValue();
        		
        		EventService service = EventService.getInstance();
        		// A missing event type likewise yields an HTML error paragraph.
        		EventType type = service.getEventType(typeId);
        		
        		if (type != null) {
        			
        			if (curActType != null && Input.checkboxValue(curActType) == false) {
        			    	
        				buff.append("Disable events of type ");
        				buff.append(type.getTypeName());
        			}
        			else {
        				
        				buff.append("Enable events of type ");
        				buff.append(type.getTypeName());
        			}
        		}
            	else {
            		
        			buff.append("<p class=\"errortext\">Invalid event action. Missing event type.</p>");
            	}
        	}
        	break;
        }
		
		
		// Empty when the action is not fully configured or its service id matches neither case.
		return buff.toString();
	}


}
