package emds.epi.decl.server.timer;

import emds.util.Duration;

import java.util.Calendar;
import java.util.Date;

/**
 * When a job runs: every interval, between the begin and end dates when given, on the days of the
 * week set in the mask (bit 0 Sunday to bit 6 Saturday), within the daily window from start time
 * to end time when given, and at most count times when count is not negative.
 */
public class PeriodicallyTimer {

    private final String name;
    private final Date beginDate;
    private final Date endDate;
    private final int count;
    private final Duration interval;
    private final short weekDays;
    private final Calendar startTime;
    private final Calendar endTime;

    public PeriodicallyTimer(String name, int count, Duration interval) {
        this(name, null, null, count, interval, (short) 0xFF, null, null);
    }

    public PeriodicallyTimer(String name, Date beginDate, Date endDate, int count, Duration interval, short weekDays,
            Calendar startTime, Calendar endTime) {
        this.name = name;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.count = count;
        this.interval = interval;
        this.weekDays = weekDays;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    public int getCount() {
        return count;
    }

    public Duration getInterval() {
        return interval;
    }

    /**
     * @return whether a run is due at the given time
     */
    public boolean isDue(Calendar now) {
        if (beginDate != null && now.getTime().before(beginDate)) {
            return false;
        }
        if (endDate != null && now.getTime().after(endDate)) {
            return false;
        }
        if ((weekDays & (1 << (now.get(Calendar.DAY_OF_WEEK) - 1))) == 0) {
            return false;
        }
        int minute = minuteOfDay(now);
        if (startTime != null && minute < minuteOfDay(startTime)) {
            return false;
        }
        return endTime == null || minute <= minuteOfDay(endTime);
    }

    private static int minuteOfDay(Calendar time) {
        return time.get(Calendar.HOUR_OF_DAY) * 60 + time.get(Calendar.MINUTE);
    }
}
