/*
 * Owns one shared Equalizer and keeps it in step with the saved settings. The instance built by
 * init starts on a generated audio session, and setAudioSessionId rebuilds the effect on a new
 * session. Each build reapplies the stored enabled flag and band levels. Band levels are saved as
 * offsets above the lowest level, and setEnabled writes the flag back to the settings.
 */
package com.synonex.equalizer

import android.content.Context
import android.media.AudioManager
import android.media.audiofx.Equalizer
import android.util.Log

class EQController(val context: Context) {
    var eq: Equalizer? = null
    private val TAG = EQController::class.java.simpleName
    private var audioSessionId = 0

    /**
     * If building the effect fails, eq stays null; any error here is only logged.
     */
    init {
        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            eq = Equalizer(0, am.generateAudioSessionId())
            setupPreviousSettings(eq!!)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
        }
    }

    private fun setupPreviousSettings(eq: Equalizer) {
        val isEnabled = AppSettings.getSettingAsBoolean(context, "settings_eq_enabled")
        val bandSettings = AppSettings.getSettingList(context, "settings_eq_band_level")
        val bands = eq.numberOfBands
        for (band in 0 until bands) {
            if (bandSettings!!.has(band.toString())) {
                // stored levels are relative to the lowest band level
                val bandLevel = bandSettings.getString(band.toString())
                    ?.toInt()?.plus(eq.bandLevelRange?.get(0)!!)
                Log.d(TAG, "Cached value => band: $band, level: $bandLevel")
                // For example, with a lowest level of -1500, a stored value of 1200 is applied as
                // -300.
                eq.setBandLevel(band.toShort(), bandLevel!!.toShort())
            }
        }
        eq.setEnabled(isEnabled)
    }

    /**
     * Reads the saved flag, not the live state of the effect.
     */
    fun isEnabled(): Boolean {
        return AppSettings.getSettingAsBoolean(context, "settings_eq_enabled")
    }

    fun setAudioSessionId(sessionId: Int): Boolean {
        // Rebuilds only when the id changes; passing the current id again returns true without
        // touching the effect.
        if (audioSessionId != sessionId) {
            audioSessionId = sessionId
            try {
                eq?.setEnabled(false)
                eq?.release()
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            try {
                eq = Equalizer(0, sessionId)
                setupPreviousSettings(eq!!)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                // Resetting the id lets a later call with the same session retry instead of being
                // skipped.
                audioSessionId = 0
                eq?.release()
                eq = null
                return false
            }
        }
        return true
    }

    fun setEnabled(enable: Boolean) {
        try {
            eq?.setEnabled(enable)
            AppSettings.setSetting(context, "settings_eq_enabled", enable)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            // If the change fails, the flag is saved as off.
            AppSettings.setSetting(context, "settings_eq_enabled", false)
        }
    }

    companion object {
        @Volatile
        private var controller: EQController? = null

        /**
         * Throws if init has not run, because the backing field is still null.
         */
        val instance: EQController
            get() = controller!!

        fun init(context: Context) {
            controller = EQController(context)
        }
    }
}
