package com.bradelor.bundle.event;

/**
 * Object that indicates some event happened on a timer
 */
public class StopwatchEvent {

	/** Types of stopwatch event */
	public static final int EVENT_RESET = 0;
	/**
	 * Adding a type here also means adding it to TIMER_EVENTS.
	 */
	public static final int EVENT_START = 1;
	public static final int EVENT_STOP = 2;
	public static final int EVENT_EXPIRED = 3;
	
	/** All the timers event types */
	public static final int[] TIMER_EVENTS = new int[] { EVENT_RESET, EVENT_START, EVENT_STOP, EVENT_EXPIRED };
	
	/** Type of the event */
	private int m_type = EVENT_RESET;
	
	/** ID of the instance that produced the event */
	private String m_sourceInstId = null;
	
	/**
	 * C-tor. To construct this class the type of the event is requir3ed.
	 * 
	 * @param type Event type
	 * @param instId Instance ID of the producer
	 */
	public StopwatchEvent(int type, String instId) {
		// The type is not checked against TIMER_EVENTS.
		m_type = type;
		m_sourceInstId = instId;
	}
	
	/**
	 * Get the type of the event
	 * 
	 * @return The type of the event
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * Get the ID of the stopwatch that produced this event.
	 * 
	 * @return The ID of the source stopwatch instance
	 */
	public String getSourceInstanceId() {
		return m_sourceInstId;
	}
}
