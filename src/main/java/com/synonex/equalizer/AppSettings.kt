/*
 * Static helpers over one private preferences file. Typed getters give false or an empty string
 * for missing keys, and setters write with apply. The band-level map is stored as the string form
 * of a JSONObject and updated by reading it, changing it and writing the whole string back.
 */
package com.synonex.equalizer

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * The equalizer settings, kept in their own shared preferences file. Band levels live in one JSON
 * object under "settings_eq_band_level", keyed by band id.
 */
object AppSettings {
    private const val PREFERENCES_NAME = "equalizer_settings"
    private const val BAND_LEVEL_LIST = "settings_eq_band_level"

    private fun preferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    fun getSettingAsBoolean(context: Context, key: String): Boolean {
        return preferences(context).getBoolean(key, false)
    }

    fun getSettingAsString(context: Context, key: String): String {
        return preferences(context).getString(key, null) ?: ""
    }

    /**
     * An absent key gives an empty object.
     */
    fun getSettingList(context: Context, key: String): JSONObject {
        val stored = preferences(context).getString(key, null) ?: return JSONObject()
        // A stored string that is not a JSON object makes this constructor throw JSONException.
        return JSONObject(stored)
    }

    fun setSetting(context: Context, key: String, value: Boolean) {
        preferences(context).edit().putBoolean(key, value).apply()
    }

    fun setSetting(context: Context, key: String, value: String) {
        preferences(context).edit().putString(key, value).apply()
    }

    /**
     * Stores value under key (a band id) in the band level object, replacing an earlier value.
     */
    fun addSettingToList(context: Context, key: String, value: Int) {
        val list = getSettingList(context, BAND_LEVEL_LIST)
        // Example: stored {"0":300} and addSettingToList(context, "2", -150) stores
        // {"0":300,"2":-150}. A key already present is overwritten.
        list.put(key, value)
        setSetting(context, BAND_LEVEL_LIST, list.toString())
    }
}
