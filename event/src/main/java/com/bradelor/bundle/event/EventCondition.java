package com.bradelor.bundle.event;

/**
 * Event condition/action. Holds details of what triggers the action.
 * The preferred way of adding this is via a condition service.
 * This is a value object representing the condition/action details from
 * the database. There is no logic in this class.
 */
public class EventCondition {

	
	// Only visibile to system user
	public static final int VIS_SYSTEM = 1;
	
	// Visible to all users
	public static final int VIS_USER = 2;
	
	private int m_id = 0;
	private String m_name = null;
	private String m_serviceName = null;
	/**
	 * Identifies the action within its service; EventEnableActionService sets it to the action's
	 * index and switches on it.
	 */
	private int m_serviceId = 0;
	/**
	 * Stays -1 until setType is called.
	 */
	private int m_type = -1;
	/**
	 * VIS_USER unless the four-argument constructor or setVisibility sets another value; values
	 * are not checked against VIS_SYSTEM or VIS_USER.
	 */
	private int m_visibility = VIS_USER; // default visibility
	
	public EventCondition() {
		
	}
	
	public EventCondition(String name, int serviceId, String serviceName) {
		
		m_name = name;
		m_serviceId = serviceId;
		m_serviceName = serviceName;

	}

	public EventCondition(String name, int serviceId, String serviceName,
			int visibility) {
		
		m_name = name;
		m_serviceId = serviceId;
		m_serviceName = serviceName;
		m_visibility = visibility;

	}

	public int getId() {
		return m_id;
	}
	public void setId(int id) {
		this.m_id = id;
	}
	public String getName() {
		return m_name;
	}
	public void setName(String name) {
		this.m_name = name;
	}
	public String getServiceName() {
		return m_serviceName;
	}
	public void setServiceName(String serviceName) {
		this.m_serviceName = serviceName;
	}

	public void setServiceId(int serviceId) {

		this.m_serviceId = serviceId;
	}

	public int getServiceId() {

		return this.m_serviceId;
	}
	
	public int getType() {
		return m_type;
	}
	public void setType(int type) {
		this.m_type = type;
	}

	public int getVisibility() {
		return m_visibility;
	}

	public void setVisibility(int visibility) {
		this.m_visibility = visibility;
	}

	
	
}
