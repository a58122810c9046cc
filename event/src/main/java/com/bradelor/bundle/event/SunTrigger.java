package com.bradelor.bundle.event;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bradelor.bundle.cm.ConfUtil;
import org.bradelor.utils.suntimes.SunTimesUtil;
import org.bradelor.utils.suntimes.Time;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

/**
 * Quartz trigger that fires every day at that day's sunrise or sunset for the location set on
 * the preferences page (configuration com.bradelor.event: latdegs, latdir, londegs, londir).
 * The location is read each time a fire time is worked out, so a new location takes effect from
 * the next firing.
 */
public class SunTrigger extends Trigger {

	private static final String PROP_LAT_DEGS = "latdegs";
	private static final String PROP_LAT_DIR = "latdir";
	private static final String PROP_LON_DEGS = "londegs";
	private static final String PROP_LON_DIR = "londir";

	private boolean m_sunrise = true;
	private Date m_startTime = null;
	private Date m_endTime = null;
	private Date m_nextFireTime = null;
	private Date m_previousFireTime = null;

	/**
	 * @param name trigger name
	 * @param group trigger group
	 * @param sunrise true to fire at sunrise, false at sunset
	 */
	public SunTrigger(String name, String group, boolean sunrise) {
		super(name, group);
		m_sunrise = sunrise;
		m_startTime = new Date();
	}

	/**
	 * Longitude in degrees, east positive and west negative.
	 */
	public static double getLongitude() {
		double degs = Double.parseDouble(getLongitudeString());
		return getLongitudeDirString().equals("west") ? -degs : degs;
	}

	/**
	 * Latitude in degrees, north positive and south negative.
	 */
	public static double getLattitude() {
		double degs = Double.parseDouble(getLattitudeString());
		return getLattitudeDirString().equals("south") ? -degs : degs;
	}

	public static String getLongitudeString() {
		return getPref(PROP_LON_DEGS, "0");
	}

	public static String getLattitudeString() {
		return getPref(PROP_LAT_DEGS, "0");
	}

	/**
	 * @return "east" or "west"
	 */
	public static String getLongitudeDirString() {
		return getPref(PROP_LON_DIR, "east");
	}

	/**
	 * @return "north" or "south"
	 */
	public static String getLattitudeDirString() {
		return getPref(PROP_LAT_DIR, "north");
	}

	private static String getPref(String key, String def) {
		String val = ConfUtil.getProperty(EventActivator.EVENT_PID, key);
		return val != null ? val : def;
	}

	/**
	 * The first sunrise or sunset after the given time (now when null), or null past the end time.
	 */
	public Date getFireTimeAfter(Date afterTime) {
		if (afterTime == null) {
			afterTime = new Date();
		}
		// Sun times come per UTC day; start a day early so an event just after midnight local time
		// is not skipped.
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		day.setTime(afterTime);
		day.add(Calendar.DAY_OF_MONTH, -1);
		Date fire = null;
		while (fire == null || !fire.after(afterTime)) {
			Time t = SunTimesUtil.getSunTime(m_sunrise, getLongitude(), getLattitude(),
					day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
			if (t == null) {
				// no sunrise or sunset that day at that place: try the next
				day.add(Calendar.DAY_OF_MONTH, 1);
				continue;
			}
			day.set(Calendar.HOUR_OF_DAY, t.getHour());
			day.set(Calendar.MINUTE, t.getMinute());
			day.set(Calendar.SECOND, t.getSecond());
			day.set(Calendar.MILLISECOND, 0);
			fire = day.getTime();
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (m_endTime != null && fire.after(m_endTime)) {
			return null;
		}
		return fire;
	}

	public Date computeFirstFireTime(org.quartz.Calendar calendar) {
		m_nextFireTime = getFireTimeAfter(new Date(m_startTime.getTime() - 1000));
		return m_nextFireTime;
	}

	public void triggered(org.quartz.Calendar calendar) {
		m_previousFireTime = m_nextFireTime;
		m_nextFireTime = getFireTimeAfter(m_nextFireTime);
	}

	public int executionComplete(JobExecutionContext context, JobExecutionException result) {
		return mayFireAgain() ? INSTRUCTION_NOOP : INSTRUCTION_DELETE_TRIGGER;
	}

	public boolean mayFireAgain() {
		return m_nextFireTime != null;
	}

	public Date getStartTime() {
		return m_startTime;
	}

	public void setStartTime(Date startTime) {
		m_startTime = startTime;
	}

	public Date getEndTime() {
		return m_endTime;
	}

	public void setEndTime(Date endTime) {
		m_endTime = endTime;
	}

	public Date getNextFireTime() {
		return m_nextFireTime;
	}

	public Date getPreviousFireTime() {
		return m_previousFireTime;
	}

	/**
	 * Fires every day without end.
	 */
	public Date getFinalFireTime() {
		return null;
	}

	/**
	 * Only the smart policy: a missed sunrise or sunset is skipped to the next one.
	 */
	protected boolean validateMisfireInstruction(int misfireInstruction) {
		return misfireInstruction == MISFIRE_INSTRUCTION_SMART_POLICY;
	}

	public void updateAfterMisfire(org.quartz.Calendar calendar) {
		m_nextFireTime = getFireTimeAfter(new Date());
	}

	public void updateWithNewCalendar(org.quartz.Calendar calendar, long misfireThreshold) {
		m_nextFireTime = getFireTimeAfter(m_previousFireTime);
	}
}
