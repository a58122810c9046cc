package org.bradelor.utils.suntimes;

/**
 * A time of day, in hours, minutes and seconds.
 */
public class Time {

    private int m_hour;

    private int m_minute;

    private int m_second;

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

    /**
     * The time as hh:mm:ss.
     */
    public String toString() {
        return String.format("%02d:%02d:%02d", m_hour, m_minute, m_second);
    }
}
