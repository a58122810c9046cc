package com.bradelor.bundle.event;

/**
 * Describes an action associated with an event.
 * The preferred way of adding this - via the acion service,
 */
public class EventAction extends EventCondition {
   
	public EventAction() {
		
	}
	
	/**
	 * An action reuses every field of EventCondition; name, service id and visibility mean the
	 * same.
	 */
	public EventAction(String name, int serviceId, String serviceName) {
		
		super(name, serviceId, serviceName);

	}

	public EventAction(String name, int serviceId, String serviceName, int visibility) {
		
		super(name, serviceId, serviceName, visibility);

	}

}
