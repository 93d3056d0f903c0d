/*
 * Shows and controls a sleep timer whose duration in hours, minutes and seconds is kept in
 * AlarmTimerSettings, and which the on/off button enables or disables through the
 * AlarmTimerController singleton. Enabling also stores the current time of day as the start, so
 * the remaining time can be worked out again on each tick. updateViews redraws the labels and
 * buttons from the controller's enabled flag. While the timer is enabled, updateViews also starts
 * a java.util.Timer that posts updateTimeLabelWithElapsedTime to the UI thread about once a
 * second. That Timer is cancelled in onPause and whenever the sleep timer is off, and onResume
 * starts it again through updateViews.
 */
package com.synonex.alarmtimer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.synonex.alarmtimer.AlarmTimerController
import com.synonex.alarmtimer.R
import com.synonex.alarmtimer.util.AlarmTimerSettings
import com.synonex.alarmtimer.util.Util
import me.jfenn.timedatepickers.dialogs.PickerDialog
import me.jfenn.timedatepickers.dialogs.TimeIntervalSheetPickerDialog
import me.jfenn.timedatepickers.views.LinearTimeIntervalPickerView
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

class SleepTimerFragment : Fragment() {
	private val TAG = SleepTimerFragment::class.java.simpleName
	/**
	 * Non-null only while a countdown tick is scheduled; updateViews checks it so a second Timer
	 * is never started on top of a running one, and stopTimer clears it together with timerTask.
	 */
	private var timer: Timer? = null
	private var timerTask: TimerTask? = null

	private fun init() {
		updateViews()
		setupButtons()
	}

	fun saveH(hours: Int) {
		AlarmTimerSettings.setSetting(
			activity!!,
			"SLEEPTIMER_HOURS",
			hours
		)
	}

	fun saveM(minutes: Int) {
		AlarmTimerSettings.setSetting(
			activity!!,
			"SLEEPTIMER_MINUTES",
			minutes
		)
	}

	fun saveS(seconds: Int) {
		AlarmTimerSettings.setSetting(
			activity!!,
			"SLEEPTIMER_SECONDS",
			seconds
		)
	}

	/**
	 * Stores only the time of day and no date, so the remaining-time calculation has to handle a
	 * start before midnight and a check after it.
	 */
	private fun saveStartTime() {
		val calendar: Calendar = Calendar.getInstance()
		val hours: Int = calendar.get(Calendar.HOUR_OF_DAY)
		val minutes: Int = calendar.get(Calendar.MINUTE)
		val seconds: Int = calendar.get(Calendar.SECOND)

		AlarmTimerSettings.setSetting(
			activity!!,
			"SLEEPTIMER_START_HOURS",
			hours
		)

		AlarmTimerSettings.setSetting(
			activity!!,
			"SLEEPTIMER_START_MINUTES",
			minutes
		)

		AlarmTimerSettings.setSetting(
			activity!!,
			"SLEEPTIMER_START_SECONDS",
			seconds
		)
	}

	private fun savedH(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"SLEEPTIMER_HOURS"
		)
	}

	private fun savedM(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"SLEEPTIMER_MINUTES"
		)
	}

	private fun savedS(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"SLEEPTIMER_SECONDS"
		)
	}

	private fun savedStartH(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"SLEEPTIMER_START_HOURS"
		)
	}

	private fun savedStartM(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"SLEEPTIMER_START_MINUTES"
		)
	}

	private fun savedStartS(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"SLEEPTIMER_START_SECONDS"
		)
	}

	private fun setupButtons() {
		requireView().findViewById<MaterialButton>(R.id.change_time_button)
			.setOnClickListener {
				// The picker opens at the saved duration. Selecting saves all three parts and then
				// refreshes, which may enable the on/off button. Cancelling leaves the settings as
				// they were.
				TimeIntervalSheetPickerDialog(
					activity,
					savedH(),
					savedM(),
					savedS()
				).setListener(object :
					PickerDialog.OnSelectedListener<LinearTimeIntervalPickerView> {
					override fun onCancel(dialog: PickerDialog<LinearTimeIntervalPickerView>?) {

					}

					override fun onSelect(
						dialog: PickerDialog<LinearTimeIntervalPickerView>?,
						view: LinearTimeIntervalPickerView?
					) {
						saveH(view!!.hourOfDay)
						saveM(view.minute)
						saveS(view.second)
						updateViews()
					}
				}).show()
			}

		requireView().findViewById<MaterialButton>(R.id.on_off_button)
			.setOnClickListener {
				val alarmTimerController = AlarmTimerController.getInstance()

				if (alarmTimerController.isSleepTimerEnabled())
					alarmTimerController.disableSleepTimer()
				else {
					// The start time is saved before enabling, so the first tick, which runs at
					// once, reads this start rather than one left from an earlier run.
					saveStartTime()
					alarmTimerController.enableSleepTimer(
						savedH(),
						savedM(),
						savedS()
					)
				}

				updateViews()
			}
	}

	/**
	 * timer and timerTask are always set together in updateViews, so timerTask is non-null
	 * whenever timer is. Clearing both lets updateViews create a fresh pair. This does nothing
	 * when no timer is scheduled.
	 */
	private fun stopTimer() {
		if (timer != null) {
			timer!!.cancel()
			timer = null
			timerTask!!.cancel()
			timerTask = null
		}
	}

	/**
	 * Shows the full saved duration. The value is divided by 1000 because formatElapsedTime is
	 * given seconds here, e.g. 1 h 30 m gives 5,400,000 ms and so 5,400 s.
	 */
	private fun updateTimeLabel() {
		// update time label
		requireView().findViewById<TextView>(R.id.wakeup_time_text).text = Util.formatElapsedTime(
			Util.toMilliss(
				savedH(),
				savedM(),
				savedS()
			) / 1000
		)
	}

	/**
	 * Runs once per tick on the UI thread and does nothing if the controller reports the sleep
	 * timer off.
	 */
	private fun updateTimeLabelWithElapsedTime() {
		if (!AlarmTimerController.getInstance().isSleepTimerEnabled())
			return

		val nowCalendar = Calendar.getInstance()
		val nowH = nowCalendar.get(Calendar.HOUR_OF_DAY)
		val nowM = nowCalendar.get(Calendar.MINUTE)
		val nowS = nowCalendar.get(Calendar.SECOND)
		val nowMilliss = Util.toMilliss(nowH, nowM, nowS)

		val startedMilliss = Util.toMilliss(
			savedStartH(),
			savedStartM(),
			savedStartS()
		)


		val durationMilliss = Util.toMilliss(
			savedH(),
			savedM(),
			savedS()
		)
		// Start is stored only as a time of day, so elapsed time is now minus start on the same
		// clock, plus a day once midnight has passed. Example: a 30 min duration started at
		// 23:50:00, checked at 00:10:00, leaves 10 min, shown as 600 seconds.
		val leftMilliss = durationMilliss - Math.floorMod(nowMilliss - startedMilliss, 86400000L)
		val leftSeconds = (leftMilliss) / 1000

		// Once the countdown reaches zero or below, updateViews redraws from the controller's
		// state. If the controller now reports the timer off, that also cancels the tick.
		if (leftSeconds > 0) {
			// update time label
			requireView().findViewById<TextView>(R.id.wakeup_time_text).text =
				Util.formatElapsedTime(
					leftSeconds
				)
		} else
			updateViews()
	}

	/**
	 * The time label is set to the full duration first. While the timer is enabled, the first
	 * tick, which has no delay, replaces it with the remaining time.
	 */
	fun updateViews() {
		// update time label
		updateTimeLabel()

		val alarmTimerController = AlarmTimerController.getInstance()

		if (alarmTimerController.isSleepTimerEnabled()) {
			requireView().findViewById<MaterialButton>(R.id.change_time_button).visibility = View.GONE
			requireView().findViewById<MaterialButton>(R.id.on_off_button)
				.text = getString(R.string.disable_button)

			requireView().findViewById<TextView>(R.id.stop_at_text).text =
				getString(R.string.playing_will_be_stopped_after_label)

			requireView().findViewById<TextView>(R.id.wakeup_time_text).alpha = 1f

			if (timer == null) {
				timer = Timer()
				timerTask = object : TimerTask() {
					override fun run() {
						// run executes on the Timer's own thread, so the view update is sent to
						// the main thread. It is skipped when the fragment no longer has an
						// activity.
						if (activity != null)
							activity!!.runOnUiThread {
								updateTimeLabelWithElapsedTime()
							}
					}
				}

				// No initial delay and a 1000 ms period, so the label is corrected at once and
				// then about every second.
				timer!!.schedule(timerTask, 0, 1000)
			}

		} else {
			requireView().findViewById<MaterialButton>(R.id.change_time_button).visibility =
				View.VISIBLE
			requireView().findViewById<MaterialButton>(R.id.on_off_button)
				.text = getString(R.string.enable_button)
			// A saved duration of 0 h 0 m 0 s gives 0 ms, which disables the on/off button so a
			// timer with nothing to count can't be enabled. The button is then dimmed to half
			// alpha.
			requireView().findViewById<MaterialButton>(R.id.on_off_button)
				.isEnabled = Util.toMilliss(
				savedH(),
				savedM(),
				savedS()
			) > 0
			requireView().findViewById<TextView>(R.id.wakeup_time_text).alpha = 0.7f

			if (requireView().findViewById<MaterialButton>(R.id.on_off_button).isEnabled)
				requireView().findViewById<MaterialButton>(R.id.on_off_button).alpha = 1f
			else
				requireView().findViewById<MaterialButton>(R.id.on_off_button).alpha = 0.5f

			requireView().findViewById<TextView>(R.id.stop_at_text).text =
				getString(R.string.stop_playing_after_label)
			stopTimer()
		}

	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_sleep_timer, container, false)
	}

	/**
	 * Stopping here means no ticks run while the fragment is paused. onResume calls updateViews,
	 * which schedules a new Timer if the sleep timer is still enabled.
	 */
	override fun onPause() {
		super.onPause()
		stopTimer()
	}

	override fun onResume() {
		super.onResume()
		updateViews()
	}

	/**
	 * init must run here, after the view exists, because updateViews and setupButtons look up
	 * widgets through requireView.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		init()
	}

}
