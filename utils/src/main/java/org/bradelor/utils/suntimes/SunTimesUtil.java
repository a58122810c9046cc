package org.bradelor.utils.suntimes;

import com.web_tomorrow.utils.suntimes.SunTimes;
import com.web_tomorrow.utils.suntimes.SunTimesException;

import java.util.Calendar;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Calculates sunrise/sunset times for a location
 */
public class SunTimesUtil
{
    private static final Log m_logger = LogFactory.getLog(SunTimesUtil.class);

    
    /**
     * Sunrise or sunset time for today, in the default timezone
     * @param rise
     * @param longitude
     * @param lattitude
     * @return the time, or null when the sun does not rise or set today at that place
     */
    public static Time getSunTime(boolean rise, double longitude, double lattitude)
    {
        // parse current time
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1-12 for January to December.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // hack in location info now
        com.web_tomorrow.utils.suntimes.Time utctime = null;
        try
        {
          // official zenith
          if (rise)
            utctime = SunTimes.getSunriseTimeUTC(year, month, day, longitude, lattitude, 90.83333333333333);
          else
            utctime = SunTimes.getSunsetTimeUTC(year, month, day, longitude, lattitude, 90.83333333333333);
        }
        catch(SunTimesException e)
        {
          // After a failure utctime stays null, and null is returned.
          m_logger.warn("Failed to get sunrise/set times", e);
        }
        if (utctime == null)
            return null;
      
        // get timezone for timezone based offset
        TimeZone tz = TimeZone.getDefault();
        // The offset includes daylight saving at the current instant, in whole minutes, so +5:30
        // adds 5 hours and 30 minutes.
        int offset = tz.getOffset(cal.getTimeInMillis());
        int mins = utctime.getHour() * 60 + utctime.getMinute() + offset / 60000;
        // Wraps the time into 00:00-23:59 without changing the date; UTC 22h with a +2h offset
        // gives 24h, which becomes 0.
        if (mins < 0)
            mins += 24 * 60;
        if (mins >= 24 * 60)
            mins -= 24 * 60;
       
        return new Time(mins / 60, mins % 60, utctime.getSecond());
    }

    /**
     * Sunrise or sunset time in UTC for the given date
     * @param rise
     * @param longitude
     * @param lattitude
     * @param year
     * @param month
     * @param day
     * @return the time, or null when the sun does not rise or set that day at that place
     */
    public static Time getSunTime(boolean rise, double longitude, double lattitude, int year, int month, int day)
    {
        com.web_tomorrow.utils.suntimes.Time utctime = null;
        try
        {
        // official zenith
        if (rise)
          utctime = SunTimes.getSunriseTimeUTC(year, month, day, longitude, lattitude, 90.83333333333333);
        else
          utctime = SunTimes.getSunsetTimeUTC(year, month, day, longitude, lattitude, 90.83333333333333);
      }
      catch(SunTimesException e)
      {
        m_logger.warn("Failed to get sunrise/set times", e);
      }
      if (utctime == null)
        return null;
    
    	// This overload applies no timezone offset, so the result stays in UTC, and month is
    	// passed through as given.
    	return new Time(utctime.getHour(), utctime.getMinute(), utctime.getSecond());
    }
}
