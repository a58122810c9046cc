package com.bradelor.bundle.event;

import java.util.List;
import java.util.Map;

import org.bradelor.utils.html.Div;

/**
 * A trigger service contains the logic for determining if an event should be triggered. 
 * You can register several ConditionService implementations to provide different
 * conditions you wish your event system to manage, for example spatial or temporal events.
 * <p>
 * The ConditionService is made up of several parts. It defines a set of event conditions which can trigger
 * the execution of actions. The event UI uses the supplied form components to allow a user
 * to configure how those conditions are used to trigger an action.<p> An example is 
 * <i>daily time of day</i>. The service may support several <i>EventCondition</i>s 
 * <i>every day</i>, <i>every weekday</i>, <i>every weekend</i>. A -UI is provided
 * by the <code>getListenerConditionEditHTML</code> 
 * method which will allow the user to configure an event to occur daily/weekly at a specified time of day..

 * <p>The ConditionService is also used by the event engine. That entity uses <code>match</code> to find out if
 * an event is triggered. This must be resolved against the current state of the application/OSGi service
 * registry when the method is called. At some point in the future, when another method is executed by this class,
 * the return value may be different.
 */
public interface ConditionService {
    
    /**
     * Gets the available conditions provided by this service.
     * @return List -  available EventCondition types
     */
    List getConditions();
    
    /**
     * Examine the event to see if it matches the specified criteria.
     * This is used by the event engine to determine if the listener has been triggered. 
     * @param condition the condition to test for a match
     * @param properties the conditional properties for the condition
     * @param event the event to test for a match
     * @return boolean true if the event matches the listener event criteria.
     */
    boolean match(EventCondition condition, ConditionProperties properties, HomeEvent event);
    
    /**
     * Gets the html for listener conditions in the web app. 
     * The control name for html elements in the form should be unique within the
     * context of the listener. Use the prefix parameter to ensure this uniqueness.
     * Eg <code>
     * Input input = new Text(prefix + "my.property", 10);
     * <code>
     * @param condition condition to get UI for
     * @param prefix that should be prefixed to element names to scope them within this listener condition.
     * @param properties existing listener condition properties. 
     * @return Div - the condition edit html.
     */
    Div getListenerConditionEditHTML(String prefix, EventCondition condition, ConditionProperties properties);
    
    /**
     * Update condition properties.
     * Set properties from the separator form.
     * The prefix again is used to retreive the correct elements for 
     * this condition from the request properties 
     * @param prefix that should be added to element names to scope them within this condition.
     * @param properties to update
     * @param requestProperties request parameters from the form.
     */
    void updateListenerConditionProperties(String prefix, EventCondition condition, ConditionProperties properties, Map requestProperties);
    
    /**
     * Get the condition as a text description.
     * @param condition condition to describe
     * @param properties condition properties to describe
     * @return String describing the condtion
     */
    String getConditionText(EventCondition condition, ConditionProperties properties);
}
