package com.bradelor.bundle.event;

import java.util.EventObject;

/**
 * Represents an event that has happened
 * 
 */
public class HomeEvent extends EventObject
{
	/**
	 * Constructs an event with the given source (cannot be null)
	 * @param eventObj the obj that generated the event
	 */
	public HomeEvent(Object eventObj)
	{
		super(eventObj);
	}
}
