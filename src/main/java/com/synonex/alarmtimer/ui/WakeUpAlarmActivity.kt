package com.synonex.alarmtimer.ui

import ru.lanneria.radio.activities.WakeUpAndSleepTimerActivity

/**
 * The screen the system shows for the scheduled wake-up alarm: the app's alarm and timer screen.
 */
class WakeUpAlarmActivity : WakeUpAndSleepTimerActivity()
