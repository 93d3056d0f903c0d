/*
 * Runs one delayed callback on the constructing thread's Handler and treats a saved callback as an
 * enabled timer.
 */
package com.synonex.alarmtimer.controllers

import android.os.Handler
import com.synonex.alarmtimer.util.Util

class SleepTimerController {

    private val handler = Handler()
    private var savedCallback: Runnable? = null

    //Sleep Timer
    fun disableSleepTimer() {
        if (isSleepTimerEnabled()) {
            handler.removeCallbacks(savedCallback !!)
            savedCallback = null
        }
    }

    fun enableSleepTimer(hours: Int, minutes: Int, seconds: Int, callback: Runnable) {


        // The wrapper clears savedCallback after the callback runs, so isSleepTimerEnabled turns
        // false once the timer fires.
        this.savedCallback = Runnable {
            callback.run()
            disableSleepTimer()
        }

        val milis = Util.toMilliss(hours, minutes, seconds)
        handler.postDelayed(savedCallback !!, milis)
    }


    fun isSleepTimerEnabled(): Boolean {
        return savedCallback != null
    }
}
