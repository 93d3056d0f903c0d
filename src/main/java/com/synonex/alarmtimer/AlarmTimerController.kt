/*
 * Coordinates a sleep timer and a wake-up alarm for one listener, which supplies the broadcast
 * intent and reports player state. Enabling the wake-up alarm registers a system alarm through
 * WakeUpController and also posts a local callback half a second after the alarm time. That
 * callback cancels the system alarm, reports STATE_FIRED and starts PlayerStatePuller, which
 * samples playback for 30 seconds and falls back to the default ringtone if it played under 20
 * seconds. The listener must be set before any enable or disable call, and init must run before
 * getInstance.
 */
package com.synonex.alarmtimer

import android.content.Context
import android.content.Intent
import android.os.Handler
import com.synonex.alarmtimer.controllers.SleepTimerController
import com.synonex.alarmtimer.controllers.WakeUpController
import com.synonex.alarmtimer.util.Util
import java.util.Timer
import java.util.TimerTask

class AlarmTimerController(val context: Context) {
    private val TAG = AlarmTimerController::class.java.simpleName

    private val wakeUpController = WakeUpController(context)
    private val sleepTimerController = SleepTimerController()

    /**
     * Created without a looper argument, so it binds to the thread that constructs the controller;
     * the wake-up callback and the fallback ringtone run there.
     */
    private val wakeupHandler = Handler()
    private var wakeupCallback: Runnable? = null

    /**
     * Dereferenced with !! everywhere, so a null listener throws NullPointerException on the first
     * call that needs it.
     */
    var listener: AlarmTimerListener? = null

    private val playerStatePuller = PlayerStatePuller(initPlayerStateListener())

    fun disableSleepTimer() {
        sleepTimerController.disableSleepTimer()
        listener !!.onSleepTimerChangedState(false)
    }

    /**
     * Acts only while the system alarm is still registered: it cancels it, reports
     * STATE_CANCELLED, then stops the puller and drops the pending local callback so neither runs
     * later.
     */
    fun disableWakeUpAlarm() {
        if (isWakeUpAlarmEnabled()) {
            wakeUpController.unschedulePendingIntent(wakeUpController.getPendingAlarmIntent(listener !!.provideIntentForWakeUpAlarm()))
            listener !!.onWakeUpAlarmChangedState(AlarmTimerWakeUpState.STATE_CANCELLED)
            if (wakeupCallback != null) {
                playerStatePuller.stop()
                wakeupHandler.removeCallbacks(wakeupCallback !!)
                wakeupCallback = null
            }
        }
    }

    fun enableSleepTimer(hours: Int, minutes: Int, seconds: Int) {
        sleepTimerController.enableSleepTimer(hours, minutes, seconds,
                Runnable { listener !!.onSleepTimerFire() })
        listener !!.onSleepTimerChangedState(true)
    }

    fun enableWakeUpAlarm(hours: Int, minutes: Int) {
        disableWakeUpAlarm()
        val calculatedMilis = Util.calculateNearestTimeMilissFor(hours, minutes)
        wakeUpController.schedulePendingIntent(calculatedMilis, wakeUpController.getPendingAlarmIntent(listener !!.provideIntentForWakeUpAlarm()))
        listener !!.onWakeUpAlarmChangedState(AlarmTimerWakeUpState.STATE_ENABLED)

        // Example: an alarm 60000 ms ahead gives a delay of 60500 ms. When this runs, it removes
        // the system registration, so isWakeUpAlarmEnabled turns false, and it begins polling
        // playback.
        this.wakeupCallback = Runnable {
            playerStatePuller.start()

            if (isWakeUpAlarmEnabled()) {
                wakeUpController.unschedulePendingIntent(wakeUpController.getPendingAlarmIntent(listener !!.provideIntentForWakeUpAlarm()))
            }
            listener !!.onWakeUpAlarmChangedState(AlarmTimerWakeUpState.STATE_FIRED)
        }
        // Fire shortly after the scheduled alarm time
        wakeupHandler.postDelayed(wakeupCallback !!, calculatedMilis - System.currentTimeMillis() + 500)
    }

    fun isSleepTimerEnabled(): Boolean {
        return sleepTimerController.isSleepTimerEnabled()
    }

    fun isWakeUpAlarmEnabled(): Boolean {
        return wakeUpController.isAlarmScheduled()
    }

    interface AlarmTimerListener {
        fun onSleepTimerFire()
        fun onSleepTimerChangedState(isEnabled: Boolean)
        fun onWakeUpAlarmPlayingStandardRingtone()
        fun onWakeUpAlarmChangedState(state: AlarmTimerWakeUpState)
        fun provideIntentForWakeUpAlarm(): Intent

        fun provideInfoIsPlayerPlayingNow(): Boolean
        fun provideInfoIsPlayerStoppedByUser(): Boolean
    }

    // Polls the player state periodically and reports whether it played long enough
    private class PlayerStatePuller(private val listener: Listener) {
        private var timer: Timer? = null
        private var timerTask: TimerTask? = null

        private var pullCounter = 0L
        private var isPlayingCounter = 0L

        /**
         * At 500 ms per poll over 30000 ms there are 60 polls; success needs at least 40 of them
         * (20000 ms) to report playing, not necessarily in a row.
         */
        private var pullPeriod = 500L
        private val pullTotalTime = 30000L
        private val isPlayingTargetTime = 20000L

        fun start() {
            // Resets the counters and cancels any earlier timer, so a restart always begins a
            // fresh 30-second window.
            stop()

            this.timer = Timer()

            this.timerTask = object : TimerTask() {
                override fun run() {
                    pullCounter++
                    if (listener.providePlayerIsPlayingInfo()) {
                        isPlayingCounter++
                    }

                    // Runs on the Timer thread; after the 60th poll it reports the result and
                    // cancels itself.
                    if (pullCounter * pullPeriod >= pullTotalTime) {
                        listener.onFinish((isPlayingCounter * pullPeriod) >= isPlayingTargetTime)
                        stop()
                    }
                }
            }

            timer !!.schedule(timerTask, 0, pullPeriod)
        }

        fun stop() {
            isPlayingCounter = 0
            pullCounter = 0
            timer?.cancel()
            timer = null
            timerTask?.cancel()
            timerTask = null
        }

        interface Listener {
            fun providePlayerIsPlayingInfo(): Boolean
            fun onFinish(isPlayingMore20Sec: Boolean)
        }
    }

    companion object {

        /**
         * Each init replaces the previous instance; calling getInstance before init throws
         * NullPointerException.
         */
        @Volatile
        private var instance: AlarmTimerController? = null

        fun init(context: Context) {
            this.instance = AlarmTimerController(context)
        }

        fun getInstance(): AlarmTimerController {
            return instance !!
        }
    }

    enum class AlarmTimerWakeUpState constructor(val description: String) {
        STATE_ENABLED("STATE_ENABLED"),
        STATE_CANCELLED("STATE_CANCELLED"),
        STATE_FIRED("STATE_FIRED"),
        STATE_FINISHED_SUCCESSFUL("STATE_FINISHED_SUCCESSFUL"),
        STATE_FINISHED_WITH_STANDARD_RINGTONE("STATE_FINISHED_WITH_STANDARD_RINGTONE"),
        STATE_FAILED("STATE_FAILED")
    }

    private fun initPlayerStateListener(): PlayerStatePuller.Listener = object : PlayerStatePuller.Listener {
        override fun providePlayerIsPlayingInfo(): Boolean {
            // If the user stopped playback, polling is cancelled and the counters reset, so this
            // window ends without an onFinish report.
            if (listener !!.provideInfoIsPlayerStoppedByUser()) {
                playerStatePuller.stop()
            }
            return listener !!.provideInfoIsPlayerPlayingNow()
        }

        override fun onFinish(isPlayingMore20Sec: Boolean) {

            // Posted to wakeupHandler so the ringtone and dialog start on the handler's thread
            // rather than the Timer thread; any exception there, such as a missing default
            // ringtone, is reported as STATE_FAILED.
            if (! isPlayingMore20Sec) {
                wakeupHandler.post {
                    try {
                        wakeUpController.showSystemAlertAndPlayStandardRingtone()
                        listener !!.onWakeUpAlarmChangedState(AlarmTimerWakeUpState.STATE_FINISHED_WITH_STANDARD_RINGTONE)
                    } catch (e: Exception) {
                        listener !!.onWakeUpAlarmChangedState(AlarmTimerWakeUpState.STATE_FAILED)
                    }
                }
            } else {
                listener !!.onWakeUpAlarmChangedState(AlarmTimerWakeUpState.STATE_FINISHED_SUCCESSFUL)
            }
        }
    }
}
