/*
 * Runs the app end to end. A station is started on the main screen, the player screen is built
 * from the intent it starts, and its wake-up button leads to the timers screen, whose fragments
 * are driven through their buttons and dialogs. Playback is read through a MediaControllerCompat
 * on the service's session, and the alarm through the recorded AlarmManager alarm and the
 * service's notification. Activities are moved through their lifecycles by hand, and clockAt
 * shifts the default time zone so local time is where a test needs it.
 */
package com.synonex.alarmtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.media.session.MediaButtonReceiver;

import com.synonex.alarmtimer.ui.WakeUpAlarmActivity;
import com.synonex.alarmtimer.ui.WakeUpAlarmFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.activities.WakeUpAndSleepTimerActivity;
import ru.lanneria.radio.player.PlayTest;
import ru.lanneria.radio.player.service.PlayerService;

/** The sleep timer and the wake-up alarm from the player screen's button. */
@RunWith(HostRunner.class)
@Config(shadows = {PlayTest.SessionService.class, PlayTest.SessionController.class, PlayTest.SessionControls.class})
public class WakeUpAndSleepTimerTest {

    // Set by openTimersFromPlayingStation, which every test calls first; the helpers below rely on
    // them.
    private MainActivity main;
    private PlayerService service;
    private MediaControllerCompat controller;
    private ActivityController<PlayerActivity> player;
    private ActivityController<WakeUpAndSleepTimerActivity> timers;
    // Taken when the instance is built; JUnit builds one instance per test, so the @After method
    // restores the zone each test started with.
    private final TimeZone zone = TimeZone.getDefault();

    @Test
    public void sleepTimerCountsDownAndPausesThePlayingStation() {
        View sleep = sleepTimerOfOneMinute();
        TextView time = sleep.findViewById(R.id.wakeup_time_text);
        assertEquals("00:01:00", time.getText().toString());

        sleep.findViewById(R.id.on_off_button).performClick();
        assertEquals(timers.get().getString(R.string.disable_button), ((Button) sleep.findViewById(R.id.on_off_button)).getText());
        assertEquals(timers.get().getString(R.string.playing_will_be_stopped_after_label),
                ((TextView) sleep.findViewById(R.id.stop_at_text)).getText());
        AppHost.idleUntil(() -> time.getText().toString().startsWith("00:00:5"));
        // The timers screen is destroyed here, so the timer must run on without it.
        backToPlayer();
        assertEquals(R.drawable.ic_nav_bar_wakeup_active, icon());

        // The time is up: the station pauses, and the icon follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        AppHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        assertFalse(AlarmTimerController.Companion.getInstance().isSleepTimerEnabled());
        assertEquals(R.drawable.ic_nav_bar_wakeup_default, icon());
    }

    @Test
    public void wakeUpAlarmPlaysTheLastStationAtTheChosenTime() throws Exception {
        openTimersFromPlayingStation();
        View wakeUp = timers.get().findViewById(R.id.wakeup_fragment_container);
        // Two minutes ahead keeps the chosen time in the future once the picker drops the seconds.
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 2);
        wakeUp.findViewById(R.id.change_time_button).performClick();
        TimePicker picker = (TimePicker) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        picker.setHour(at.get(Calendar.HOUR_OF_DAY));
        picker.setMinute(at.get(Calendar.MINUTE));
        ok();
        long enabledAt = System.currentTimeMillis();
        wakeUp.findViewById(R.id.on_off_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // An exact alarm at that time whose intent is the play media button for MediaButtonReceiver.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(at.get(Calendar.HOUR_OF_DAY), trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(at.get(Calendar.MINUTE), trigger.get(Calendar.MINUTE));
        // getSavedIntent gives the intent the PendingIntent was made from, so its target and key
        // can be checked without sending it.
        Intent button = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isBroadcast());
        assertEquals(MediaButtonReceiver.class.getName(), button.getComponent().getClassName());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PLAY, button.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class).getKeyCode());
        // This is an alarm-clock alarm: its show intent, which the system offers for the coming
        // alarm, opens WakeUpAlarmActivity.
        assertEquals(WakeUpAlarmActivity.class.getName(), shadowOf(alarm.getAlarmClockInfo().getShowIntent())
                .getSavedIntent().getComponent().getClassName());
        assertEquals(main.getString(R.string.wake_up_alarm_enabled), notificationSubText());
        backToPlayer();
        assertEquals(R.drawable.ic_nav_bar_wakeup_active, icon());

        // The system fires the alarm: MediaButtonReceiver starts the service with the key.
        player.get().findViewById(R.id.pause_button).performClick();
        AppHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // The test environment records started services without running them, so each queued start
        // is handed to the bound service's onStartCommand until none are left.
        while ((started = shadowOf(main.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        // The looper's clock stands while the test waits, so it is moved on from when the alarm was set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.getTriggerAtMs() - enabledAt + 1_000));
        AppHost.idleUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        assertFalse(AlarmTimerController.Companion.getInstance().isWakeUpAlarmEnabled());
        assertNotEquals(main.getString(R.string.wake_up_alarm_enabled), notificationSubText());

        // The radio plays through the 30 s check: no ringtone is needed.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.idleFor(31_000);
        assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void sleepTimerCountdownGoesOnPastMidnight() {
        View sleep = sleepTimerOfOneMinute();
        // Turned on three seconds before midnight.
        clockAt(23, 59, 57, 0);
        sleep.findViewById(R.id.on_off_button).performClick();
        // Waiting for local hour 0 runs the countdown across the change of date.
        AppHost.idleUntil(() -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY) == 0);
        // From 23:59:57 this is at least 4.5 s into the 60 s timer, so a 00:00:5x value shows the
        // countdown neither restarted nor jumped at midnight.
        AppHost.idleFor(1_500);
        String left = ((TextView) sleep.findViewById(R.id.wakeup_time_text)).getText().toString();
        assertTrue(left, left.startsWith("00:00:5"));
    }

    @Test
    public void wakeUpScreenLooksAgainASecondLaterOncePastItsAlarmTime() throws Exception {
        openTimersFromPlayingStation();
        View wakeUp = timers.get().findViewById(R.id.wakeup_fragment_container);
        wakeUp.findViewById(R.id.change_time_button).performClick();
        TimePicker picker = (TimePicker) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        // 07:00, with the clock set to 06:59:59 below, so the alarm time passes one second after
        // the alarm is turned on.
        picker.setHour(7);
        picker.setMinute(0);
        ok();
        clockAt(6, 59, 59, 0);
        wakeUp.findViewById(R.id.on_off_button).performClick();
        // The clock passes 07:00 while the looper's clock stands, as a Handler's uptime does in
        // deep sleep: the alarm's own callback has not run, and the screen is shown again.
        Thread.sleep(2_500);
        WakeUpAlarmFragment fragment = (WakeUpAlarmFragment) timers.get().getSupportFragmentManager()
                .findFragmentById(R.id.wakeup_fragment_container);
        fragment.updateViews();
        // Looking again at once, it would run on, task after task, until the alarm's callback.
        Runnable callback = ReflectionHelpers.getField(fragment, "delayedUpdateViewsCallback");
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int pending = 0;
        // MessageQueue guards its message list with its own lock, so the walk holds that lock too;
        // mMessages and next form its private chain of pending messages.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getCallback() == callback) {
                    pending++;
                    // Every matching post lies ahead of the looper's clock: the re-check is
                    // delayed, not run at once.
                    assertTrue(m.getWhen() > SystemClock.uptimeMillis());
                }
            }
        }
        assertTrue(pending > 0);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(zone);
    }

    /** Sets the default time zone so that the local time is now h:m:s.ms. */
    private static void clockAt(int h, int m, int s, int ms) {
        // Worked case: for 23:59:57, wanted is 86,397,000. If UTC is at 10:00:00 of its day (now
        // modulo a day is 36,000,000), then wanted minus now plus half a day is 93,597,000.
        // floorMod brings that to 7,197,000, and minus half a day gives -36,003,000: a zone ten
        // hours and three seconds behind UTC, where it is 23:59:57 of the day before. The half-day
        // shift keeps every offset within twelve hours either way.
        long day = 86_400_000L;
        long wanted = ((h * 60L + m) * 60 + s) * 1000 + ms;
        long offset = Math.floorMod(wanted - System.currentTimeMillis() + day / 2, day) - day / 2;
        // Calendar.getInstance and other local-time code read the default zone, so they see the
        // wanted time while the real clock is untouched.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** Plays a station from the launcher, opens the player screen and its wake-up/timer screen. */
    private void openTimersFromPlayingStation() {
        main = AppHost.launch();
        // A lambda can only capture effectively final locals, so the listener sets the controller
        // through this holder.
        AtomicReference<MediaControllerCompat> controller = new AtomicReference<>();
        // The listener hands over the bound PlayerService; a controller on its session token lets
        // the test read the playback state.
        main.addServiceConnectListener(connected -> {
            service = connected;
            controller.set(new MediaControllerCompat(main, connected.getMediaSessionToken()));
        });
        PlayTest.shownStations(main).getChildAt(2).performClick();
        PlayTest.awaitPlaying(controller, 3);
        this.controller = controller.get();

        main.findViewById(R.id.info_button).performClick();
        // Started activities are only recorded, so the player screen is built from the intent the
        // info button started.
        player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(R.drawable.ic_nav_bar_wakeup_default, icon());
        player.get().findViewById(R.id.wakeup_button).performClick();
        // Paused as it would be when the timers screen comes to the front; backToPlayer resumes
        // it.
        player.pause();
        timers = Robolectric.buildActivity(WakeUpAndSleepTimerActivity.class,
                shadowOf(player.get()).getNextStartedActivity()).setup();
    }

    /** Opens the timers from a playing station and chooses a sleep timer of one minute. */
    private View sleepTimerOfOneMinute() {
        openTimersFromPlayingStation();
        View sleep = timers.get().findViewById(R.id.sleep_timer_fragment_container);
        sleep.findViewById(R.id.change_time_button).performClick();
        // Child 1 of the dialog's view is the picker set to 1, which the first test reads as
        // 00:01:00, one minute.
        ViewGroup pickers = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((NumberPicker) pickers.getChildAt(1)).setValue(1);
        ok();
        return sleep;
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void backToPlayer() {
        timers.get().findViewById(R.id.back_button).performClick();
        // finish only marks the activity as finishing here, so its lifecycle is driven to the end
        // by hand before the player resumes.
        timers.pause().stop().destroy();
        player.resume();
    }

    private int icon() {
        // getCreatedFromResId returns the resource the button's image came from, so icon states
        // compare as resource ids.
        return shadowOf(((ImageButton) player.get().findViewById(R.id.wakeup_button)).getDrawable()).getCreatedFromResId();
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    private CharSequence notificationSubText() {
        // Idles first so a notification update the service posted is in place before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(404);
        return notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
    }
}
