/*
 * Static Int getter and setter over one private preferences file named by PREFERENCES_NAME.
 */
package com.synonex.alarmtimer.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The timer and alarm settings, kept in their own shared preferences file.
 */
object AlarmTimerSettings {
    private const val PREFERENCES_NAME = "alarm_timer_settings"

    private fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun setSetting(context: Context, key: String, value: Int) {
        // apply updates the in-memory value at once and writes the file in the background, so a
        // following getSettingAsInt already sees the new value.
        preferences(context).edit().putInt(key, value).apply()
    }

    /**
     * An absent key reads as 0.
     */
    fun getSettingAsInt(context: Context, key: String): Int {
        return preferences(context).getInt(key, 0)
    }
}
