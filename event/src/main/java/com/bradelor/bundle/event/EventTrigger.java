package com.bradelor.bundle.event;

/**
 * Implementation of the event trigger
 */
public class EventTrigger extends EventCondition
{
	/**
	 * Constructs empty event trigger
	 */
	public EventTrigger(){}

	/**
	 * Constructs an event trigger with a name, service and service identifier
	 * @param name Name of the trigger
	 * @param serviceId Identifier
	 * @param serviceName Name of the services class
	 */
	public EventTrigger( String name, int serviceId, String serviceName )
	{
		super( name, serviceId, serviceName);
	}

	/**
	 * Constructs an event trigger with a name, service, service id and visibility
	 * @param name Name of the trigger
	 * @param serviceId Identifier
	 * @param serviceName Name of the service class
	 * @param visibility The visibility of this entity
	 */
	public EventTrigger( String name, int serviceId, String serviceName, int visibility )
	{
		super( name, serviceId, serviceName, visibility);
	}
}
