/*
 * Stand-in for the SunTimes library (com.web_tomorrow.utils.suntimes), which no package registry
 * serves: only the members that the gateway calls. The computation is done by commons-suncalc.
 */
package com.web_tomorrow.utils.suntimes;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;

/**
 * Sunrise and sunset in UTC for a date at a place. Longitude and latitude are in degrees, west and
 * south negative; the zenith is the sun's angle from straight up at the moment of rise or set.
 */
public class SunTimes {

	public static Time getSunriseTimeUTC(int year, int month, int day, double longitude, double latitude, double zenith)
			throws SunTimesException {
		return toTime(compute(year, month, day, longitude, latitude, zenith).getRise());
	}

	public static Time getSunsetTimeUTC(int year, int month, int day, double longitude, double latitude, double zenith)
			throws SunTimesException {
		return toTime(compute(year, month, day, longitude, latitude, zenith).getSet());
	}

	private static org.shredzone.commons.suncalc.SunTimes compute(int year, int month, int day,
			double longitude, double latitude, double zenith) {
		// The day runs from local mean midnight at that longitude, so it holds that date's sunrise
		// and sunset; on a polar day or night they are missing.
		ZonedDateTime midnight = ZonedDateTime.of(year, month, day, 0, 0, 0, 0, ZoneOffset.UTC)
				.minusSeconds(Math.round(longitude * 240));
		return org.shredzone.commons.suncalc.SunTimes.compute()
				.on(midnight)
				.at(latitude, longitude)
				.twilight(90.0 - zenith)
				.oneDay()
				.execute();
	}

	private static Time toTime(ZonedDateTime when) throws SunTimesException {
		if (when == null) {
			throw new SunTimesException("The sun does not rise or set on that day");
		}
		ZonedDateTime utc = when.withZoneSameInstant(ZoneOffset.UTC);
		return new Time(utc.getHour(), utc.getMinute(), utc.getSecond());
	}
}
