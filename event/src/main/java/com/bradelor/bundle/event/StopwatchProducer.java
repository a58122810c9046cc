package com.bradelor.bundle.event;

/**
 * A stopwatch event producer.
 */
public class StopwatchProducer extends HomeEventProducer {

	/**
	 * Name of this event producer.
	 */
	public static final String NAME = "StopwatchProducer";
	
	/**
	 * C-tor. Create a stopwatch event producer.
	 */
	protected StopwatchProducer() {
		// StopwatchDriver finds this producer through EventService by NAME, so changing it cuts
		// off stopwatch events.
		super(NAME);
	}
	
	/**
	 * Fire a timer event
	 * 
	 * @param evt The event to fire
	 */
	public void fireTimerEvent(StopwatchEvent evt) {
		HomeEvent he = new HomeEvent(evt);
		fireEvent(he);
	}

}
