package com.bradelor.bundle.event;

import java.util.List;
import java.util.Map;

import org.bradelor.utils.html.Div;

/**
 * An action service defines the actions that are performed when an event occurs.
 * You can register several implementing services to provide different
 * actions you wish your event system to perform, for example, send an email.
 */
public interface ActionService {
    
    /**
     * Gets the available actions provided by this service.
     * @return List -  available EventAction types
     */
    List getActions();
    
    /**
     * Execute provided action with supplied properties.
     * @param action the action to execute
     * @param properties the properties for the action
     * @param listener the listener which triggered the action
     */
    void execute(EventAction action, ActionProperties properties, HomeEventListener listener);
    
    /**
     * Get the html for listener action properties.
     * The control name for html elements in the form should be unique within the
     * context of the listener. Use the prefix parameter to ensure this uniqueness.
     * Eg <code>
     * Input input = new Text(prefix + "my.property", 10);
     * <code>
     * @param prefix that should be prefixed to element names to scope them within this listener condition.
     * @param properties to be set.
     * @param action the configured action for this listener
     * @return Div - the action edit html.
     */
    Div getListenerActionEditHTML(String prefix, EventAction action, ActionProperties properties);
    
    /**
     * Update action properties.
     * Set properties from the separator form.
     * The prefix again is used to retreive the correct elements for 
     * this action from the request properties 
     * @param prefix that should be added to element names to scope them within this action.
     * @param action the configured action to update
     * @param properties to update
     * @param requestProperties request parameters from the form.
     */
    void updateListenerActionProperties(String prefix, EventAction action, ActionProperties properties, Map requestProperties);
    
    /**
     * Get action as a textual description.
     * @param action action to describe
     * @param properties
     * @return a textual description of the action.
     */
    String getActionText(EventAction action, ActionProperties properties);
}
