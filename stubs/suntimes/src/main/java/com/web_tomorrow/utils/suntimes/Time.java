/*
 * Stand-in for the SunTimes library (com.web_tomorrow.utils.suntimes), which no package registry
 * serves: only the members that the gateway calls. The computation is done by commons-suncalc.
 */
package com.web_tomorrow.utils.suntimes;

/** A time of day. */
public class Time {

	private final int m_hour;

	private final int m_minute;

	private final int m_second;

	public Time(int hour, int minute, int second) {
		m_hour = hour;
		m_minute = minute;
		m_second = second;
	}

	public int getHour() {
		return m_hour;
	}

	public int getMinute() {
		return m_minute;
	}

	public int getSecond() {
		return m_second;
	}
}
