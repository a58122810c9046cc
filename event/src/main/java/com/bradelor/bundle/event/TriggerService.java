package com.bradelor.bundle.event;

import java.util.List;
import java.util.Map;

import org.bradelor.utils.html.Div;

/**
 * A trigger service defines the triggers that start the evaluation of an event.
 * You can register several implementing services to provide different
 * triggers, for example a time of day or a device event.
 * <p>
 * Triggers fed by a HomeEventProducer name that producer through <code>getProducer</code>;
 * triggers that schedule themselves do so in <code>enable</code> and stop in <code>disable</code>.
 */
public interface TriggerService {
    
    /**
     * Gets the available triggers provided by this service.
     * @return List -  available EventTrigger types
     */
    List getTriggers();
    
    /**
     * Examine the event to see if it matches the trigger.
     * @param trigger the trigger to test for a match
     * @param properties the listener's properties for the trigger
     * @param event the event to test for a match
     * @return boolean true if the event fires the trigger.
     */
    boolean matchTrigger(EventTrigger trigger, TriggerProperties properties, HomeEvent event);
    
    /**
     * Gets the html for listener triggers in the web app. 
     * Use the prefix parameter to scope element names within this listener trigger.
     * @param prefix that should be prefixed to element names.
     * @param trigger trigger to get UI for
     * @param properties existing listener trigger properties. 
     * @return Div - the trigger edit html.
     */
    Div getListenerTriggerEditHTML(String prefix, EventTrigger trigger, TriggerProperties properties);
    
    /**
     * Update trigger properties from the submitted form.
     * @param prefix that was added to element names to scope them within this trigger.
     * @param trigger the configured trigger to update
     * @param properties to update
     * @param requestProperties request parameters from the form.
     */
    void updateListenerTriggerProperties(String prefix, EventTrigger trigger, TriggerProperties properties, Map requestProperties);
    
    /**
     * Get the trigger as a text description.
     * @param trigger trigger to describe
     * @param properties trigger properties to describe
     * @return String describing the trigger
     */
    String getTriggerText(EventTrigger trigger, TriggerProperties properties);
    
    /**
     * Gets the name of the HomeEventProducer whose events feed these triggers.
     * @return String producer name, or null/empty when the service fires events itself
     */
    String getProducer();
    
    /**
     * The listener has been saved or restored as enabled.
     * @param listener the listener using one of this service's triggers
     */
    void enable(HomeEventListener listener);
    
    /**
     * The listener has been disabled or removed.
     * @param listener the listener using one of this service's triggers
     */
    void disable(HomeEventListener listener);
}
