/*
 * Tests the controller with a Listener that turns every callback into a short string in events, so
 * each phase compares one list. The sleep timer is driven by moving the main looper's clock. The
 * wake-up alarm is checked through the alarms the controller leaves with the system AlarmManager,
 * as the test environment records them. Since the listener never reports playback, a fired alarm
 * always goes on to the standard ringtone.
 */
package com.synonex.alarmtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;

/** AlarmTimerController's state rules, with a player that never plays. */
@RunWith(HostRunner.class)
public class AlarmTimerControllerTest {

    private final List<String> events = new ArrayList<>();
    private final AlarmTimerController controller = AlarmTimerController.Companion.getInstance();

    @Test
    public void sleepTimerFiresOnceAfterItsDurationUnlessDisabled() {
        // Each test sets a new Listener first, so the controller's callbacks land in this
        // instance's events.
        controller.setListener(new Listener());
        controller.enableSleepTimer(0, 0, 10);
        assertTrue(controller.isSleepTimerEnabled());
        controller.disableSleepTimer();
        // Idling past the ten seconds shows that a disabled timer never fires: only the on and off
        // events exist.
        idleFor(10_000);
        assertEquals(Arrays.asList("sleep on", "sleep off"), events);
        assertFalse(controller.isSleepTimerEnabled());

        events.clear();
        // (0, 1, 0) fires at 60 s and not at 59 s, so the arguments read as hours, minutes,
        // seconds.
        controller.enableSleepTimer(0, 1, 0);
        idleFor(59_000);
        assertEquals(Arrays.asList("sleep on"), events);
        idleFor(1_000);
        assertEquals(Arrays.asList("sleep on", "sleep fire"), events);
        // Firing switches the timer off without an extra "sleep off" event: the list holds only on
        // and fire.
        assertFalse(controller.isSleepTimerEnabled());
    }

    @Test
    public void wakeUpAlarmKeepsOneAlarmAndFallsBackToTheRingtoneWhenTheRadioDoesNotPlay() {
        controller.setListener(new Listener());
        Context context = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // The device: a default alarm sound, played (as ringtones are) at the ringer's volume.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // Every MediaPlayer created from here on is kept; the first one is the ringtone player
        // checked at the end.
        List<MediaPlayer> ringtone = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> ringtone.add(player));
        Calendar in2 = Calendar.getInstance();
        in2.add(Calendar.MINUTE, 2);
        Calendar in3 = Calendar.getInstance();
        in3.add(Calendar.MINUTE, 3);

        controller.enableWakeUpAlarm(in3.get(Calendar.HOUR_OF_DAY), in3.get(Calendar.MINUTE));
        assertTrue(controller.isWakeUpAlarmEnabled());
        // A new time replaces the alarm; disabling cancels it, and a second disable does nothing.
        controller.enableWakeUpAlarm(in2.get(Calendar.HOUR_OF_DAY), in2.get(Calendar.MINUTE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // This is read before disabling, which empties the list. It is taken from the alarm rather
        // than from in2, so the later wait does not rest on how the controller rounds the seconds.
        long at = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        controller.disableWakeUpAlarm();
        controller.disableWakeUpAlarm();
        assertFalse(controller.isWakeUpAlarmEnabled());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Trace: the first enable gives ENABLED; the second cancels the old alarm and sets the new
        // one, giving CANCELLED then ENABLED; the first disable gives CANCELLED; the second
        // disable adds nothing.
        assertEquals(Arrays.asList("STATE_ENABLED", "STATE_CANCELLED", "STATE_ENABLED", "STATE_CANCELLED"), events);

        events.clear();
        controller.enableWakeUpAlarm(in2.get(Calendar.HOUR_OF_DAY), in2.get(Calendar.MINUTE));
        // at is wall-clock time, so the wait is what remains until it, plus one second to be sure
        // the trigger has passed.
        idleFor(at - System.currentTimeMillis() + 1_000);
        assertEquals(Arrays.asList("STATE_ENABLED", "STATE_FIRED"), events);
        // Firing clears the enabled flag: the alarm goes off once.
        assertFalse(controller.isWakeUpAlarmEnabled());
        // 30 s without the radio playing: the standard alarm ringtone with its dialog.
        AppHost.idleUntil(() -> events.size() > 2, 40_000);
        assertEquals("STATE_FINISHED_WITH_STANDARD_RINGTONE", events.get(2));
        assertTrue(ringtone.get(0).isPlaying());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.wake_up_alarm_dialog_message), shadowOf(dialog).getMessage());
        // The ringtone stops once the work posted by the button runs, hence the idle before
        // checking.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ringtone.get(0).isPlaying());
    }

    private static void idleFor(long millis) {
        // Moves the main looper's clock on and runs everything that falls due, with no real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * An inner class, so its callbacks write to the enclosing test's events.
     */
    private class Listener implements AlarmTimerController.AlarmTimerListener {
        @Override
        public void onSleepTimerFire() {
            events.add("sleep fire");
        }

        @Override
        public void onSleepTimerChangedState(boolean isEnabled) {
            events.add(isEnabled ? "sleep on" : "sleep off");
        }

        @Override
        public void onWakeUpAlarmPlayingStandardRingtone() {
            events.add("ringtone");
        }

        @Override
        public void onWakeUpAlarmChangedState(AlarmTimerController.AlarmTimerWakeUpState state) {
            events.add(state.getDescription());
        }

        @Override
        public Intent provideIntentForWakeUpAlarm() {
            return new Intent(Intent.ACTION_MEDIA_BUTTON);
        }

        @Override
        public boolean provideInfoIsPlayerPlayingNow() {
            return false;
        }

        @Override
        public boolean provideInfoIsPlayerStoppedByUser() {
            return false;
        }
    }
}
