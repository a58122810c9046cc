package com.bradelor.bundle.event;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the properties for an event condition.
 * For most condition services this will be sufficient. However, if more
 * condition information is required, this class should be extended.
 */
public class ConditionProperties {

	/**
	 * Both ids start at 0 and stay so until their setters are called.
	 */
	private int m_listenerId = 0;
	private int m_condactId = 0;
	private Map m_properties = null;

	
	public ConditionProperties() {

		// The map starts empty, so setProperty and getProperty work without setProperties, and
		// getProperty returns null for an absent key.
		m_properties = new HashMap();
	}
	
	/**
	 * Get the condition/action id for these properties.
	 * All properties must belong to a condition or action id. The id is 
	 * included in the form field names so that when the html form is submitted,
	 * the property set for editing can be determined.
	 * @return int the condition/action id.
	 */
	public int getCondActId() {
		
		return m_condactId;
	}

	/**
	 * Set the condition/action id for these properties.
	 * All properties must belong to a condition or action id. The id is 
	 * included in the form field names so that when the html form is submitted,
	 * the property set for editing can be determined.
	 * @param conditionActionId what these properties will be assigned to. 
	 */
	public void setCondActId(int conditionActionId) {
		
		m_condactId = conditionActionId;
	}

	/**
	 * Get the listener id for these properties.
	 * @return int the listener id.
	 */
	public int getListenerId() {
		
		return m_listenerId;
	}

	/**
	 * Set the listener id for these properties.
	 * @param listenerId the listener these propeties apply to.
	 */
	public void setListenerId(int listenerId) {
		
		m_listenerId = listenerId;
	}
	
	/**
	 * Sets the condition/action properties for this listener.
	 * @param properties
	 */
	public void setProperties(Map properties) {
		
		// The given map becomes the backing map as it is. Later setProperty calls write into it,
		// and a null map makes setProperty and getProperty throw NullPointerException.
		m_properties = properties;
	}

	/**
	 * Sets a property for this listener.
	 * @param key the property key.
	 * @param value the property value
	 */	
	public void setProperty(String key, String value) {
		
		m_properties.put(key, value);
	}
	
	/**
	 * Gets the value for a property.
	 * @param key of property
	 * @return String property value
	 */
	public String getProperty(String key) {
		
		// Values are cast to String, so a non-String value placed through setProperties throws
		// ClassCastException here.
		return (String)m_properties.get(key);
	}
	
	/**
	 * Gets condition/action properties for this listener.
	 * @return Map - all properties for the contition/action
	 */
	public Map getProperties() {
		
		// Returns the backing map itself, so changes made through it show in getProperty.
		return m_properties;
	}
}
