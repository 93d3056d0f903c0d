/*
 * Static getters and setters over the default SharedPreferences, one key per value. The setters
 * use apply, so a new value is readable at once and written to disk in the background.
 */
package ru.lanneria.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * The user's ids and chosen region, kept in default shared preferences. Absent values read as
 * null, except the country code, which always has a value.
 */
public class RadioPreferences {
    private static final String USER_ID = "USER_ID";
    private static final String APP_ID = "APP_ID";
    private static final String COUNTRY_CODE = "COUNTRY_CODE";
    private static final String REGION_ID = "REGION_ID";
    private static final String DEFAULT_COUNTRY_CODE = "RU";

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getUserId(Context context) {
        return preferences(context).getString(USER_ID, null);
    }

    public static void setUserId(Context context, String userId) {
        preferences(context).edit().putString(USER_ID, userId).apply();
    }

    public static String getAppId(Context context) {
        return preferences(context).getString(APP_ID, null);
    }

    public static void setAppId(Context context, String appId) {
        preferences(context).edit().putString(APP_ID, appId).apply();
    }

    /**
     * Every request needs an iso code, so without a stored one this is the device locale's
     * country, or "RU" when the locale names none.
     */
    public static String getCountryCode(Context context) {
        String countryCode = preferences(context).getString(COUNTRY_CODE, null);
        // TextUtils.isEmpty treats null and the empty string alike, so a stored empty code also
        // falls back.
        if (TextUtils.isEmpty(countryCode)) {
            // Locale.getCountry returns an empty string when the locale has no country, and the
            // next check catches that. Example: a device set to de_DE with nothing stored yields
            // "DE".
            countryCode = context.getResources().getConfiguration().locale.getCountry();
        }
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = DEFAULT_COUNTRY_CODE;
        }
        return countryCode;
    }

    /**
     * Storing null or an empty string brings back the fallback in getCountryCode.
     */
    public static void setCountryCode(Context context, String countryCode) {
        preferences(context).edit().putString(COUNTRY_CODE, countryCode).apply();
    }

    public static String getRegionId(Context context) {
        return preferences(context).getString(REGION_ID, null);
    }

    public static void setRegionId(Context context, String regionId) {
        preferences(context).edit().putString(REGION_ID, regionId).apply();
    }
}
