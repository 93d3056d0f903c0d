/*
 * Exercises PlayerService on its own, without an activity: audio-focus changes are delivered
 * straight to the listener the service registered with AudioManager, and the test reads the
 * session state, player volume and notification that follow. The first test walks through ducking,
 * a transient loss, a user pause and a lasting loss; the second checks that a denied focus request
 * does not stop a later play from asking again. Both stream station 3 from the stub server through
 * PlayTest's session shadows and recorder.
 */
package ru.lanneria.radio.player.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.player.PlayTest;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayTest.SessionService.class, PlayTest.SessionController.class, PlayTest.SessionControls.class})
public class PlayerServiceTest {

    @Test
    public void audioFocusDrivesPlaybackAndTheStateDecidesTheNotification() throws Exception {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        List<Integer> states = new ArrayList<>();
        // The service serves as the context, since no activity exists.
        MediaControllerCompat controller = PlayTest.recorder(service, service, states);
        service.play(new Station(new JSONObject().put("aid", 3).put("title", "Рок Станция").put("cover_link", "")
                .put("links", new JSONArray().put("http://127.0.0.1:" + HostRunner.server().httpPort() + "/stream/3/0"))), -2);
        PlayTest.awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
        ShadowService shadowService = shadowOf(service);
        // While playing, the middle action is pause.
        assertEquals("Пауза", shadowService.getLastForegroundNotification().actions[1].title);
        AudioManager audioManager = service.getSystemService(AudioManager.class);
        // The listener of the last focus request is the one the service installed, so calling it
        // imitates the system's focus changes.
        AudioFocusRequest focus = shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest;
        // The private player is read to check volume, which the session does not report.
        PlayerController player = ReflectionHelpers.getField(service, "player");

        // Another app speaks for a moment: the radio gets quieter, then loud again.
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking sets volume to exactly 0.2 (delta 0), and the gain brings it back to 1.
        assertEquals(0.2f, player.getVolume(), 0f);
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, player.getVolume(), 0f);

        // A short loss pauses: the notification stays, with play, out of the foreground; the gain resumes.
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        PlayTest.awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
        // Out of the foreground with the notification kept, it stays visible while paused; id 404
        // finds it in the manager.
        assertTrue(shadowService.isForegroundStopped());
        assertFalse(shadowService.getNotificationShouldRemoved());
        Notification paused = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(404);
        assertEquals("Слушать", paused.actions[1].title);
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        PlayTest.awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
        assertFalse(shadowService.isForegroundStopped());

        // Paused by the user, a gain does not resume.
        controller.getTransportControls().pause();
        PlayTest.awaitState(controller, PlaybackStateCompat.STATE_PAUSED);
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());

        controller.getTransportControls().play();
        PlayTest.awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
        // The sequence shows each resume goes through buffering, and that the gain after the
        // user's pause added nothing.
        assertEquals(Arrays.asList(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING,
                PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING), states);

        // A lasting loss stops: focus is given up, the notification removed and the service ends.
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Read without waiting, so the stop happens within the listener call itself.
        assertEquals(PlaybackStateCompat.STATE_STOPPED, controller.getPlaybackState().getState());
        // The same request object is abandoned, so the focus given up is the one held.
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowService.getNotificationShouldRemoved());
        assertTrue(shadowService.isStoppedBySelf());
    }

    @Test
    public void aPlayAfterFocusWasDeniedAsksForFocusAgain() throws Exception {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        MediaControllerCompat controller = PlayTest.recorder(service, service, new ArrayList<>());
        Station station = new Station(new JSONObject().put("aid", 3).put("title", "Рок Станция").put("cover_link", "")
                .put("links", new JSONArray().put("http://127.0.0.1:" + HostRunner.server().httpPort() + "/stream/3/0")));
        ShadowAudioManager audioManager = shadowOf(service.getSystemService(AudioManager.class));
        // Robolectric answers the next focus request with failure, so this play is refused.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.play(station, -2);
        ShadowAudioManager.AudioFocusRequest denied = audioManager.getLastAudioFocusRequest();

        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        service.play(station, -2);
        // A different request object shows the second play asked again instead of keeping the
        // denied one.
        assertNotSame(denied, audioManager.getLastAudioFocusRequest());
        PlayTest.awaitState(controller, PlaybackStateCompat.STATE_PLAYING);
        // Ends playback and the service before the test ends.
        service.stopAndClose();
    }
}
