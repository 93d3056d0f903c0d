/*
 * Shows and controls a daily wake-up alarm whose hour and minute are stored in AlarmTimerSettings,
 * and which the on/off button enables or disables through AlarmTimerController. updateViews
 * redraws the time label, the button text and a today or tomorrow caption from the controller's
 * state and the saved time. While the alarm is enabled, each updateViews call also posts a delayed
 * callback on a Handler that runs updateViews again just after the alarm time, so the screen
 * reflects the alarm having fired. onPause removes that callback and onResume posts it again
 * through updateViews. On Android M and later, enabling also offers a dialog leading to the
 * overlay permission settings if the app can't draw overlays.
 */
package com.synonex.alarmtimer.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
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
import me.jfenn.timedatepickers.dialogs.TimeSheetPickerDialog
import me.jfenn.timedatepickers.views.LinearTimePickerView
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class WakeUpAlarmFragment : Fragment() {
	private val TAG = WakeUpAlarmFragment::class.java.simpleName
	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * fragment, so the delayed callback runs on that thread.
	 */
	private val handler: Handler = Handler()
	/**
	 * The callback can fire after the fragment has lost its activity. Skipping the update then
	 * avoids the activity!! reads in the settings getters.
	 */
	private val delayedUpdateViewsCallback = Runnable {
		if (activity != null)
			updateViews()
	}

	private fun init() {
		updateViews()
		setupButtons()
	}

	fun saveH(hours: Int) {
		AlarmTimerSettings.setSetting(
			activity!!,
			"WAKEUP_HOURS",
			hours
		)
	}

	fun saveM(minutes: Int) {
		AlarmTimerSettings.setSetting(
			activity!!,
			"WAKEUP_MINUTES",
			minutes
		)
	}

	private fun savedH(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"WAKEUP_HOURS"
		)
	}

	private fun savedM(): Int {
		return AlarmTimerSettings.getSettingAsInt(
			activity!!,
			"WAKEUP_MINUTES"
		)
	}

	private fun scheduleUpdateViewsCallbackIfNeeded() {
		if (AlarmTimerController.getInstance().isWakeUpAlarmEnabled()) {
			val alarmMiliss = Util.calculateNearestTimeMilissFor(
				savedH(),
				savedM()
			)

			// This fires one second after the alarm time, so updateViews sees the state after the
			// alarm. Example: an alarm at 07:00 checked at 06:55:00 gives a delay of 301,000 ms.
			// Within the alarm's minute its time has passed, so it looks again in one second.
			handler.postDelayed(
				delayedUpdateViewsCallback,
				maxOf(alarmMiliss - System.currentTimeMillis(), 0L) + 1000
			)
		}
	}

	private fun setupButtons() {
		requireView().findViewById<MaterialButton>(R.id.change_time_button)
			.setOnClickListener {
				// The picker opens at the saved time. Selecting saves the hour and minute and
				// refreshes the labels; cancelling changes nothing.
				TimeSheetPickerDialog(activity, savedH(), savedM())
					.setListener(object : PickerDialog.OnSelectedListener<LinearTimePickerView> {
						override fun onCancel(dialog: PickerDialog<LinearTimePickerView>?) {

						}

						override fun onSelect(
							dialog: PickerDialog<LinearTimePickerView>?,
							view: LinearTimePickerView?
						) {
							saveH(view!!.hourOfDay)
							saveM(view.minute)
							updateViews()
						}
					}).show()
			}

		requireView().findViewById<MaterialButton>(R.id.on_off_button)
			.setOnClickListener {
				val alarmTimerController = AlarmTimerController.getInstance()

				if (alarmTimerController.isWakeUpAlarmEnabled())
					alarmTimerController.disableWakeUpAlarm()
				else {
					// canDrawOverlays only exists from API 23, so the version check must come
					// first. show() does not block, so the alarm is enabled right after the dialog
					// appears, whatever the user then chooses.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
						!Settings.canDrawOverlays(activity!!)
					) {
						val dialogBuilder = AlertDialog.Builder(context)
						dialogBuilder
							.setTitle(getString(R.string.permission_dialog_title))
							.setMessage(getString(R.string.overlay_permission_dialog_message))
							.setPositiveButton(
								getString(R.string.settings_dialog_button),
								DialogInterface.OnClickListener { dialog, id ->
									val intent = Intent(
										Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
										Uri.parse("package:${activity!!.packageName}")
									)

									startActivityForResult(intent, Activity.RESULT_CANCELED)
								})
							.setNegativeButton(
								getString(R.string.cancel_dialog_button),
								DialogInterface.OnClickListener { dialog, id ->
									// User cancelled the dialog
								})

						val dialog = dialogBuilder.create()
						dialog.show()
					}

					alarmTimerController.enableWakeUpAlarm(
						savedH(),
						savedM()
					)
				}

				updateViews()

			}
	}

	/**
	 * Only the hour and minute are set on today's calendar. The short time format prints just
	 * these, in the device locale's style, e.g. 07:00 or 7:00 AM.
	 */
	private fun updateTimeLabel() {
		val calendar = Calendar.getInstance()
		calendar.set(Calendar.HOUR_OF_DAY, savedH())
		calendar.set(Calendar.MINUTE, savedM())

		// update time label
		requireView().findViewById<TextView>(R.id.wakeup_time_text).text =
			SimpleDateFormat.getTimeInstance(
				DateFormat.SHORT
			).format(Date(calendar.timeInMillis))
	}

	fun updateViews() {
		// This runs on every redraw, including the one the delayed callback itself triggers. So
		// while the alarm stays enabled, each pass after an alarm time posts a refresh for the
		// next occurrence.
		scheduleUpdateViewsCallbackIfNeeded()

		// update time label
		updateTimeLabel()

		val alarmTimerController = AlarmTimerController.getInstance()
		val savedH = savedH()
		val savedM = savedM()

		if (alarmTimerController.isWakeUpAlarmEnabled()) {
			requireView().findViewById<MaterialButton>(R.id.change_time_button).visibility = View.GONE
			requireView().findViewById<MaterialButton>(R.id.on_off_button)
				.text = getString(R.string.disable_button)
			// Util.isToday chooses between the today and tomorrow captions for the saved time. The
			// disabled branch below makes the same choice with its own strings.
			if (Util.isToday(savedH, savedM))
				requireView().findViewById<TextView>(R.id.start_at_text).text =
					getString(R.string.playing_will_be_started_today_at_label)
			else
				requireView().findViewById<TextView>(R.id.start_at_text).text =
					getString(R.string.playing_will_be_started_tomorrow_at_label)

			requireView().findViewById<TextView>(R.id.wakeup_time_text).alpha = 1f

		} else {
			requireView().findViewById<MaterialButton>(R.id.change_time_button).visibility =
				View.VISIBLE
			requireView().findViewById<MaterialButton>(R.id.on_off_button)
				.text = getString(R.string.enable_button)

			if (Util.isToday(savedH, savedM))
				requireView().findViewById<TextView>(R.id.start_at_text).text =
					getString(R.string.start_playing_today_at_label)
			else
				requireView().findViewById<TextView>(R.id.start_at_text).text =
					getString(R.string.start_playing_tomorrow_at_label)
			requireView().findViewById<TextView>(R.id.wakeup_time_text).alpha = 0.7f

		}
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_wakeup, container, false)
	}

	/**
	 * Removing the pending callback stops refreshes while the fragment is paused. onResume calls
	 * updateViews, which posts a new callback if the alarm is still enabled.
	 */
	override fun onPause() {
		super.onPause()
		handler.removeCallbacks(delayedUpdateViewsCallback)
	}

	override fun onResume() {
		super.onResume()
		updateViews()
	}

	/**
	 * init needs the view to exist, because updateViews and setupButtons find their widgets
	 * through requireView.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		init()
	}
}
