/*
 * Converts clock values to milliseconds, formats a count of seconds as HH:MM:SS, and finds the
 * next moment at a given hour and minute: today if that time has not yet passed, otherwise
 * tomorrow.
 */
package com.synonex.alarmtimer.util

import java.util.Calendar

object Util {

    /**
     * The Long literals make the whole sum Long, so large hour counts do not overflow Int; for
     * example, (1, 2, 3) gives 3723000.
     */
    fun toMilliss(h: Int, m: Int, s: Int): Long {
        return h * 60L * 60L * 1000L + m * 60L * 1000L + s * 1000L
    }

    fun isToday(h: Int, m: Int): Boolean {
        val now = Calendar.getInstance()
        val hour = now.get(Calendar.HOUR_OF_DAY)
        val minute = now.get(Calendar.MINUTE)
        // Returns true while the time is still ahead or falls in the current minute; for example,
        // at 10:30, (10, 30) is true and (10, 29) is false.
        return h >= hour && !(h == hour && m < minute)
    }

    fun formatElapsedTime(s: Long): String {
        var seconds: Long = s
        var minutes: Long = 0
        var hours: Long = 0

        // For example, 3725 gives 1 hour, and the remaining 125 gives 2 minutes and 5 seconds, so
        // the result is 01:02:05.
        if (seconds >= 3600) {
            hours = seconds / 3600
            seconds -= 3600 * hours
        }

        if (seconds >= 60) {
            minutes = seconds / 60
            seconds -= 60 * minutes
        }

        return String.format("%02d:%02d:%02d", hours, minutes, seconds)
    }

    fun calculateNearestTimeMilissFor(h: Int, m: Int): Long {
        val calendar = Calendar.getInstance()
        if (!isToday(h, m)) {
            // move past midnight so the time is set on the next day
            calendar.add(Calendar.HOUR, 24 - h)
        }
        // For example, at 22:00 with h=7, adding 17 hours lands at 15:00 the next day, and these
        // fields then set 07:00 on that day.
        calendar.set(Calendar.HOUR_OF_DAY, h)
        calendar.set(Calendar.MINUTE, m)
        calendar.set(Calendar.SECOND, 0)
        return calendar.timeInMillis
    }
}
