/*
 * Wraps AlarmManager and PendingIntent for a single wake-up broadcast, and adds a fallback that
 * plays the default alarm ringtone under an overlay dialog. The first intent passed to
 * getPendingAlarmIntent is kept until unschedulePendingIntent clears it. isAlarmScheduled looks up
 * the broadcast from that kept intent.
 */
package com.synonex.alarmtimer.controllers

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import com.synonex.alarmtimer.R
import com.synonex.alarmtimer.ui.WakeUpAlarmActivity

class WakeUpController(val context: Context) {
    private val TAG = WakeUpController::class.java.simpleName
    private var savedIntent: Intent? = null

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val WAKE_UP_ALARM_REQUEST_CODE = 999
    private val handler = Handler()

    /**
     * Later intents are ignored while one is saved, and the fixed request code 999 is used, so
     * each returned PendingIntent matches the one that was scheduled and cancel calls reach it.
     */
    fun getPendingAlarmIntent(intent: Intent): PendingIntent {
        if (savedIntent == null) {
            savedIntent = intent
        }
        return PendingIntent.getBroadcast(
                context,
                WAKE_UP_ALARM_REQUEST_CODE,
                savedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )
    }

    /**
     * False when no intent is saved; otherwise true only if the system still holds a matching
     * broadcast, since FLAG_NO_CREATE returns null instead of creating one.
     */
    fun isAlarmScheduled() = savedIntent?.let {
        PendingIntent.getBroadcast(
                context,
                WAKE_UP_ALARM_REQUEST_CODE,
                savedIntent,
                PendingIntent.FLAG_NO_CREATE
        ) != null
    } ?: false

    /**
     * triggerAtMillis is wall-clock time. On Marshmallow and later it is registered as an alarm
     * clock whose show intent opens WakeUpAlarmActivity, on KitKat and later as an exact wake-up
     * alarm, and on earlier versions with set.
     */
    fun schedulePendingIntent(triggerAtMillis: Long, pendingIntent: PendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            Log.d(TAG, "setAlarmClock")
            val showIntent = PendingIntent.getActivity(context, 0, Intent(context,
                    WakeUpAlarmActivity::class.java), 0)

            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), pendingIntent)

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Log.d(TAG, "setExact")
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)

        } else {

            Log.d(TAG, "set")
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }

    fun showSystemAlertAndPlayStandardRingtone() {
        // Get the uri of default alarm ringtone.
        val alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Create a ringtone object using the uri.
        var ringtone: Ringtone? = RingtoneManager.getRingtone(context, alert)
        // Play the ringtone.
        ringtone !!.play()

        // If the dialog cannot be built or shown, there is no stop button, so the ringtone is
        // stopped after 30000 ms instead; failures in getting or playing the ringtone above happen
        // outside this try and propagate to the caller.
        try {
            val builder = AlertDialog.Builder(context)
            builder.setTitle(context.getString(R.string.app_name))
                    .setMessage(context.getString(R.string.wake_up_alarm_dialog_message))
                    .setCancelable(false)
                    .setPositiveButton(context.getString(R.string.wake_up_alarm_stop_button),
                            DialogInterface.OnClickListener { dialog, id ->
                                ringtone?.stop()
                            })

            // Create the AlertDialog object
            val dialog = builder.create()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.window !!.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
            } else {
                dialog.window !!.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
            }
            dialog.show()
        } catch (e: Exception) {
            Log.e(TAG, "Error creating system alert dialog for standard ringtone")
            e.printStackTrace()
            handler.postDelayed({ ringtone?.stop() }, 30000)
        }
    }

    /**
     * Clearing savedIntent makes isAlarmScheduled return false and lets the next
     * getPendingAlarmIntent save a new intent.
     */
    fun unschedulePendingIntent(pendingIntent: PendingIntent) {
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
        savedIntent = null
    }
}
