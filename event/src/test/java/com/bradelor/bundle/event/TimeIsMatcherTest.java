/*
 * Checks the "Date Is" and "Time Is" conditions of TimeIsMatcher the way a saved event form
 * reaches them. Each check puts prefixed form fields into a request map, lets the matcher copy
 * them into fresh ConditionProperties, then matches a HomeEvent whose source is the test. Expected
 * dates and hours are worked out from the present clock as offsets, so the checks hold on whatever
 * day and hour they run.
 */
package com.bradelor.bundle.event;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The "Time Is" and "Date Is" conditions, set as the event form posts them and matched against
 * the present time.
 */
public class TimeIsMatcherTest {

	/**
	 * Prepended to every field name and also handed to the matcher, so it can find its own scoped
	 * fields; the two must agree.
	 */
	private static final String PREFIX = "cond0.";

	private final TimeIsMatcher m_matcher = new TimeIsMatcher();

	/**
	 * Looks the condition up by its display name among those the matcher offers; a name it doesn't
	 * offer throws IllegalArgumentException carrying that name.
	 */
	private EventCondition condition(String name) {
		for (Object c : m_matcher.getConditions()) {
			if (((EventCondition) c).getName().equals(name)) {
				return (EventCondition) c;
			}
		}
		throw new IllegalArgumentException(name);
	}

	/** Posts the form fields (name, value, ...) to the condition and matches it. */
	private boolean matches(String name, String... fields) {
		Map request = new HashMap();
		// Fields come in name/value pairs, so an odd count fails at fields[i + 1]; each value is
		// wrapped in a one-element String array.
		for (int i = 0; i < fields.length; i += 2) {
			request.put(PREFIX + fields[i], new String[] {fields[i + 1]});
		}
		EventCondition cond = condition(name);
		// New properties on every call, so no setting carries over from one match to the next.
		ConditionProperties props = new ConditionProperties();
		m_matcher.updateListenerConditionProperties(PREFIX, cond, props, request);
		return m_matcher.match(cond, props, new HomeEvent(this));
	}

	/**
	 * Today shifted by the given days, in dd/MM/yyyy; for example, date(-1) is yesterday's date.
	 */
	private static String date(int daysFromToday) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_YEAR, daysFromToday);
		return new SimpleDateFormat("dd/MM/yyyy").format(cal.getTime());
	}

	/**
	 * The hour wraps past midnight: at 23:10, hour(2) gives "1".
	 */
	private static String hour(int hoursFromNow) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, hoursFromNow);
		return String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void dateIsMatchesTodayOnly() {
		assertTrue(matches("Date Is", "tim.datetype", "1", "tim.date", date(0)));
		assertFalse(matches("Date Is", "tim.datetype", "1", "tim.date", date(1)));
		assertFalse(matches("Date Is", "tim.datetype", "1", "tim.date", date(-365)));
	}

	@Test
	public void dateBetweenIncludesBothEnds() {
		// A range from yesterday to tomorrow matches, and so does one that starts and ends today,
		// so both ends count.
		assertTrue(matches("Date Is", "tim.datetype", "2", "tim.datestrt", date(-1), "tim.dateend", date(1)));
		assertTrue(matches("Date Is", "tim.datetype", "2", "tim.datestrt", date(0), "tim.dateend", date(0)));
		assertFalse(matches("Date Is", "tim.datetype", "2", "tim.datestrt", date(1), "tim.dateend", date(3)));
	}

	@Test
	public void dayIsMatchesTheTickedWeekdays() {
		// DAY_OF_WEEK runs from 1 (Sunday) to 7, so on a Wednesday (4) todayBit is 8; otherBit is
		// the next day's bit and wraps, giving 1 on a Saturday, so the two bits never coincide.
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		String todayBit = String.valueOf(1 << (today - 1));
		String otherBit = String.valueOf(1 << (today % 7));
		assertTrue(matches("Date Is", "tim.datetype", "3", "tim.day0", otherBit, "tim.day1", todayBit));
		assertFalse(matches("Date Is", "tim.datetype", "3", "tim.day0", otherBit));
	}

	@Test
	public void timeIsExactlyMatchesThePresentMinute() {
		boolean matched;
		Calendar before;
		Calendar after;
		// Repeats while the minute changed between reading the clock and matching, so the hour and
		// minute that were sent are the matcher's present minute.
		do {
			before = Calendar.getInstance();
			matched = matches("Time Is", "tim.timetype", "1", "tim.timecond", "Exactly",
					"tim.hours", String.valueOf(before.get(Calendar.HOUR_OF_DAY)),
					"tim.minutes", String.valueOf(before.get(Calendar.MINUTE)));
			after = Calendar.getInstance();
		} while (before.get(Calendar.MINUTE) != after.get(Calendar.MINUTE));
		assertTrue(matched);
		// Two hours ahead, on the hour, can never be the present minute.
		assertFalse(matches("Time Is", "tim.timetype", "1", "tim.timecond", "Exactly",
				"tim.hours", hour(2), "tim.minutes", "0"));
	}

	@Test
	public void timeIsBeforeAndAfter() {
		assertTrue(matches("Time Is", "tim.timetype", "1", "tim.timecond", "Before", "tim.hours", "23", "tim.minutes", "59"));
		assertTrue(matches("Time Is", "tim.timetype", "1", "tim.timecond", "After", "tim.hours", "0", "tim.minutes", "0"));
		Calendar now = Calendar.getInstance();
		// Skipped during hour 0.
		if (now.get(Calendar.HOUR_OF_DAY) > 0) {
			assertFalse(matches("Time Is", "tim.timetype", "1", "tim.timecond", "Before", "tim.hours", "0", "tim.minutes", "0"));
		}
	}

	@Test
	public void timeBetweenMatchesInsideTheRangeAlsoAcrossMidnight() {
		// The range runs from an hour ago to two hours ahead; because hour() wraps, near midnight
		// it crosses it, for example 22:00 to 1:00 at 23:30.
		assertTrue(matches("Time Is", "tim.timetype", "4", "tim.timecond", "Exactly",
				"tim.hours.from", hour(-1), "tim.minutes.from", "0", "tim.hours.to", hour(2), "tim.minutes.to", "0"));
		// A range that starts two hours ahead never holds the present time, even when it wraps to
		// 0:00 to 1:00 at 22:30.
		assertFalse(matches("Time Is", "tim.timetype", "4", "tim.timecond", "Exactly",
				"tim.hours.from", hour(2), "tim.minutes.from", "0", "tim.hours.to", hour(3), "tim.minutes.to", "0"));
	}
}
