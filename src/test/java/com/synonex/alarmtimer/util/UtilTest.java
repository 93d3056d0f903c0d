/*
 * Checks Util's time arithmetic through its INSTANCE singleton against Calendar and fixed numbers;
 * the two tests share no state and need no Android host.
 */
package com.synonex.alarmtimer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;

/** Util's time rules: the nearest time today or tomorrow, durations and the elapsed-time format. */
public class UtilTest {

    @Test
    public void nearestTimeIsTodayUntilItsMinuteHasPassedThenTomorrow() {
        // Every hour is tried, so wherever the clock stands when the test runs, some targets fall
        // before now and some after, and both the today and the tomorrow branch are checked.
        for (int hour = 0; hour < 24; hour++) {
            Calendar now = Calendar.getInstance();
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(Util.INSTANCE.calculateNearestTimeMilissFor(hour, 30));
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, at.get(Calendar.MINUTE));
            assertEquals(0, at.get(Calendar.SECOND));
            // Within the coming day; the current minute still counts as today.
            assertTrue(at.getTimeInMillis() > now.getTimeInMillis() - 60_000);
            assertTrue(at.getTimeInMillis() <= now.getTimeInMillis() + 24 * 3_600_000L);
            // isToday must agree with the calendar day on which the computed time actually landed.
            assertEquals(Util.INSTANCE.isToday(hour, 30),
                    at.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR));
        }
    }

    @Test
    public void durationsInMillisecondsAndTheirElapsedTimeFormat() {
        // 1 h 2 min 3 s is 3600 + 120 + 3 = 3723 s, hence 3,723,000 ms.
        assertEquals(3_723_000L, Util.INSTANCE.toMilliss(1, 2, 3));
        assertEquals(86_400_000L, Util.INSTANCE.toMilliss(24, 0, 0));
        assertEquals("00:00:59", Util.INSTANCE.formatElapsedTime(59));
        assertEquals("01:02:05", Util.INSTANCE.formatElapsedTime(3_725));
        // Hours are not wrapped at 24: 90,000 s is exactly 25 h.
        assertEquals("25:00:00", Util.INSTANCE.formatElapsedTime(90_000));
    }
}
