/*
 * Checks SunTimesUtil.getSunTime at London's position, where the first argument picks sunrise
 * (true) or sunset (false) and the dated form takes year, month and day. Midsummer results are
 * compared by hour, and day lengths are compared between the June and December solstices. The
 * undated form is checked against the dated form for today, shifted by the default zone's offset.
 * The zone test changes the JVM-wide default and restores it in finally, so later tests run in the
 * zone they started with.
 */
package org.bradelor.utils.suntimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class SunTimesUtilTest {

	private static final double LONDON_LON = -0.1278;
	private static final double LONDON_LAT = 51.5074;

	/**
	 * Minutes since midnight, so two times compare as one number; for example 20:21 gives 20 * 60
	 * + 21 = 1221.
	 */
	private static int minutes(Time t) {
		return t.getHour() * 60 + t.getMinute();
	}

	@Test
	public void sunriseComesBeforeSunsetInUTC() {
		Time rise = SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT, 2024, 6, 21);
		Time set = SunTimesUtil.getSunTime(false, LONDON_LON, LONDON_LAT, 2024, 6, 21);
		assertTrue(rise + " before " + set, minutes(rise) < minutes(set));
		// Midsummer in London: sunrise about 03:43 UTC, sunset about 20:21 UTC.
		assertEquals(3, rise.getHour());
		assertEquals(20, set.getHour());
	}

	@Test
	public void winterDayIsShorterThanSummerDay() {
		// Day length in minutes is sunset minus sunrise, which is only meaningful while sunset
		// falls later on the same clock day than sunrise.
		int summer = minutes(SunTimesUtil.getSunTime(false, LONDON_LON, LONDON_LAT, 2024, 6, 21))
				- minutes(SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT, 2024, 6, 21));
		int winter = minutes(SunTimesUtil.getSunTime(false, LONDON_LON, LONDON_LAT, 2024, 12, 21))
				- minutes(SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT, 2024, 12, 21));
		assertTrue(winter + " < " + summer, winter < summer);
	}

	@Test
	public void todaysTimeIsShiftedByTheDefaultTimeZone() {
		TimeZone old = TimeZone.getDefault();
		try {
			// A zone without daylight saving: always UTC+9.
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
			// The date is read after the zone change, so the dated call gets today's date as seen
			// in Tokyo.
			Calendar cal = Calendar.getInstance();
			Time utc = SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			Time local = SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT);
			// The modulo wraps hours past midnight; for example 16 UTC becomes (16 + 9) % 24 = 1.
			assertEquals((utc.getHour() + 9) % 24, local.getHour());
			assertEquals(utc.getMinute(), local.getMinute());

			// and half an hour too: always UTC+5:30
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			cal = Calendar.getInstance();
			utc = SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT,
					cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			// 330 minutes is the five and a half hour offset, wrapped by 1440; for example 21:00
			// UTC is 1260, and 1260 + 330 = 1590, minus 1440 gives 150, which is 02:30.
			assertEquals((minutes(utc) + 330) % (24 * 60), minutes(SunTimesUtil.getSunTime(true, LONDON_LON, LONDON_LAT)));
		} finally {
			TimeZone.setDefault(old);
		}
	}
}
