/*
 * Stand-in for the SunTimes library (com.web_tomorrow.utils.suntimes), which no package registry
 * serves: only the members that the gateway calls. The computation is done by commons-suncalc.
 */
package com.web_tomorrow.utils.suntimes;

/** Thrown when the sun does not rise or set on that day at that place. */
public class SunTimesException extends Exception {

	private static final long serialVersionUID = 1L;

	public SunTimesException(String message) {
		super(message);
	}
}
