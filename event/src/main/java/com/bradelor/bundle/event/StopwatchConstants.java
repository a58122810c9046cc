package com.bradelor.bundle.event;

/**
 * Some constants for all the stopwatch classes
 */
public interface StopwatchConstants {
    /**
	 * Stopwatch will count down only once.
	 */
	public static final int TYPE_COUNTDOWN_SINGLE = 0;
	/**
	 * Stopwatch will count down over and over again
	 */
	public static final int TYPE_COUNTDOWN_REPEAT = 1;
	/**
	 * Stopwatch will count up for as long as it's allowed to run.
	 */
	public static final int TYPE_STOPWATCH = 2;

	/**
	 * Stopwatch types.
	 */
	public static final String SP_TYPES[] = { "Countdown once", "Countdown repeat", "Stopwatch"};

	/**
	 * Key for the countdown type
	 */
	public static final String PARAM_STOPWATCH_TYPE = "stopwatch.type";

	/**
	 * Key for the max value.
	 */
	public static final String PARAM_MAX_VALUE = "stopwatch.max.value";

	/**
     * Key for the start time
     */
    public static final String PARAM_START_TIME = "stopwatch.starttime";

    /**
     * Key for the stop time
     */
    public static final String PARAM_STOP_TIME = "stopwatch.stoptime";
}
