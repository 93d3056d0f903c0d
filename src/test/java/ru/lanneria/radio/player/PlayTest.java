/*
 * Drives the whole app under Robolectric, from a tap on a station to control through the player
 * panel, the service's notification and a newly created service that restores its state, and
 * supplies the media-session plumbing the other player tests share. Robolectric has no session
 * service, so SessionService, SessionController and SessionControls link a MediaSession to the
 * controllers of its token through two static tables: sessions maps each token, by identity, to
 * the shadow of the session that set a callback or metadata, and controllers lists every
 * MediaController built. Transport commands and media buttons go back into the session through
 * reflective dispatch calls, metadata goes out to the matching controllers, and the resetter
 * empties both tables between tests. The helpers shownStations, recorder, awaitPlaying and
 * awaitState poll the main looper until the app reaches the wanted state.
 */
package ru.lanneria.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.fragments.FavoritesTest;
import ru.lanneria.radio.player.service.PlayerService;

/** A tap on a station in the launcher plays it; panel, notification and media buttons control it. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayTest.SessionService.class, PlayTest.SessionController.class, PlayTest.SessionControls.class,
        FavoritesTest.AncestorNotifyingResolver.class})
public class PlayTest {

    @Test
    public void tapOnStationPlaysItAndPanelNotificationAndMediaButtonsControlIt() {
        // The service and its session appear only once the activity connects, so the listener
        // fills service and controller later, and every wait reads them through the
        // AtomicReference.
        MainActivity activity = AppHost.launch();
        RecyclerView grid = shownStations(activity);
        AtomicReference<PlayerService> service = new AtomicReference<>();
        AtomicReference<MediaControllerCompat> controller = new AtomicReference<>();
        // Each distinct state the session goes through, in order, as recorder collects them; it
        // stays empty until the service connects.
        List<Integer> states = new ArrayList<>();
        activity.addServiceConnectListener(connected -> {
            service.set(connected);
            controller.set(recorder(activity, connected, states));
        });
        // Station 1: its first link is dead, the second plays.
        grid.getChildAt(0).performClick();
        // The wait needs station 1 in the metadata, not just a playing state, so the dead first
        // link cannot pass it.
        awaitPlaying(controller, 1);
        // Only buffering then playing is recorded: the dead first link is passed over without any
        // other state reaching the session.
        assertEquals(Arrays.asList(PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING), states);
        View panel = activity.findViewById(R.id.player_panel);
        AppHost.idleUntil(() -> panel.getVisibility() == View.VISIBLE);
        // The author line ends with the station's title; the song part before it depends on what
        // the stream plays.
        assertTrue(AppHost.texts(panel, R.id.song_author).get(0).endsWith("Радио Рассвет"));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.pause_button).getVisibility());
        // The playing cell's ring covers its logo exactly, and its row keeps the height of a row
        // where nothing plays (the grid gives a row's cells one height).
        View cell = grid.getChildAt(0);
        // Waits for the ring to show and also for the grid's pending layout to finish, since
        // heights read before layout would be stale.
        AppHost.idleUntil(() -> cell.findViewById(R.id.station_playing_border).isShown() && !grid.isLayoutRequested());
        assertEquals(cell.findViewById(R.id.station_logo).getHeight(), cell.findViewById(R.id.station_playing_border).getHeight());
        // Child 3 is a cell where nothing plays; equal heights show the ring did not stretch the
        // playing cell's row.
        assertEquals(grid.getChildAt(3).getHeight(), cell.getHeight());
        // A tap on the station that plays leaves it playing.
        grid.getChildAt(0).performClick();
        awaitState(controller.get(), PlaybackStateCompat.STATE_PLAYING);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.pause_button).getVisibility());

        // Pause and play swap the panel's buttons: the pause button shows while playing, the play
        // button while paused.
        panel.findViewById(R.id.pause_button).performClick();
        awaitState(controller.get(), PlaybackStateCompat.STATE_PAUSED);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.play_button).getVisibility());
        panel.findViewById(R.id.play_button).performClick();
        // Play resumes the same station 1 rather than moving on.
        awaitPlaying(controller, 1);
        // The panel's favorite buttons put the station in my stations and take it out again.
        panel.findViewById(R.id.player_add_favorite).performClick();
        // idleUntil polls because the favorite change reaches the panel asynchronously; each
        // button shows only while the other state holds.
        AppHost.idleUntil(() -> panel.findViewById(R.id.player_remove_favorite).getVisibility() == View.VISIBLE);
        panel.findViewById(R.id.player_remove_favorite).performClick();
        AppHost.idleUntil(() -> panel.findViewById(R.id.player_add_favorite).getVisibility() == View.VISIBLE);

        // The notification's buttons go through MediaButtonReceiver to the session.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The actions are ordered previous, play/pause, next, so index 2 skips forward, index 0
        // goes back and index 1 toggles.
        assertEquals(Arrays.asList("Предыдущая", "Пауза", "Следующая"), titles(notification));
        tap(notification.actions[2], service.get());
        // Station 2 has only an .m3u link; its playlist names the stream.
        awaitPlaying(controller, 2);
        AppHost.idleUntil(() -> AppHost.texts(panel, R.id.song_author).get(0).endsWith("Ретро Волна"));
        // Previous from station 2 returns to station 1.
        tap(notification.actions[0], service.get());
        awaitPlaying(controller, 1);
        tap(notification.actions[1], service.get());
        awaitState(controller.get(), PlaybackStateCompat.STATE_PAUSED);
        // After the pause the titles come from the notification manager, not the last foreground
        // notification: a paused service keeps its notification outside the foreground, as
        // PlayerServiceTest checks, and the middle action then reads as play.
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertEquals("Слушать", titles(shadowOf(manager).getAllNotifications().get(0)).get(1));

        // A new process: the service is created again and restores the tapped station, paused.
        service.get().onDestroy();
        RadioApplication.stationManager = new StationManager(activity.getApplication());
        PlayerService restored = Robolectric.buildService(PlayerService.class).create().get();
        // A controller built directly on the new service's token, since no activity connects to
        // this service.
        MediaControllerCompat restoredController = new MediaControllerCompat(activity, restored.getMediaSessionToken());
        // A fixed second of idling gives the restore time to reach the session before its state is
        // read.
        AppHost.idleFor(1_000);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, restoredController.getPlaybackState().getState());
        // Station 1 is the last one played before the pause, and the category id must come back as
        // -2.
        assertEquals(1, restoredController.getMetadata().getLong(PlayerService.METADATA_KEY_STATION_ID));
        assertEquals(-2, restoredController.getMetadata().getLong(PlayerService.METADATA_KEY_CATEGORY_ID));
    }

    private static List<String> titles(Notification notification) {
        // Titles are kept in action order, so a list comparison checks both the labels and their
        // positions.
        List<String> titles = new ArrayList<>();
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        return titles;
    }

    /** A tap on a notification button, and the host's part: the started service hears onStartCommand. */
    private static void tap(Notification.Action action, PlayerService service) {
        try {
            // A cancelled intent fails the test at once.
            action.actionIntent.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService calls, so each recorded intent is handed to
        // onStartCommand by hand until the queue is empty; flags 0 and start id 1 are fixed.
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.onStartCommand(started, 0, 1);
        }
        // The session waits for a second press of play/pause before acting on one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    public static RecyclerView shownStations(MainActivity activity) {
        AtomicReference<RecyclerView> grid = new AtomicReference<>();
        // Polls until the current page's stations list has more than two cells, enough for the
        // taps on cells 0 and 2; while no page is shown the reference stays null and the poll goes
        // on.
        AppHost.idleUntil(() -> {
            Fragment page = AppHost.currentPage(activity);
            grid.set(page == null ? null : page.getView().findViewById(R.id.stations_recycler_view));
            return grid.get() != null && grid.get().getChildCount() > 2;
        });
        return grid.get();
    }

    /** A controller of the service's session that records each new playback state. */
    public static MediaControllerCompat recorder(Context context, PlayerService service, List<Integer> states) {
        MediaControllerCompat controller = new MediaControllerCompat(context, service.getMediaSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                // Adds a state only when it differs from the last one recorded, so playing,
                // playing, paused gives [playing, paused]; the Integer from the list is unboxed
                // before !=, so values, not objects, are compared.
                if (states.isEmpty() || states.get(states.size() - 1) != state.getState()) {
                    states.add(state.getState());
                }
            }
        });
        return controller;
    }

    public static void awaitPlaying(AtomicReference<MediaControllerCompat> controller, long stationId) {
        // Takes the reference rather than a controller because the controller may not exist yet; a
        // playing state left from another station does not count, since the station id must match
        // too.
        AppHost.idleUntil(() -> controller.get() != null && controller.get().getMetadata() != null
                && controller.get().getMetadata().getLong(PlayerService.METADATA_KEY_STATION_ID) == stationId
                && controller.get().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
    }

    public static void awaitState(MediaControllerCompat controller, int state) {
        // A null playback state, before the session sets one, keeps the wait going.
        AppHost.idleUntil(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == state);
    }

    /**
     * The host's media session service, which Robolectric lacks: a session's metadata reaches the
     * controllers of its token, their commands and media buttons reach the session's callback.
     */
    @Implements(MediaSession.class)
    public static class SessionService extends ShadowMediaSession {
        /**
         * Keyed by token identity, which matches the == token comparison in setMetadata; a session
         * enters on its first setCallback or setMetadata.
         */
        static final Map<MediaSession.Token, SessionService> sessions = new IdentityHashMap<>();
        /**
         * Every MediaController built while the shadow is active, across all sessions; setMetadata
         * picks out those of its own token.
         */
        static final List<MediaController> controllers = new ArrayList<>();
        @RealObject MediaSession session;
        /**
         * The last metadata set, which SessionController.getMetadata returns to every controller
         * of this token.
         */
        MediaMetadata metadata;

        /**
         * Runs between tests, so sessions and controllers of one test never receive another's
         * calls.
         */
        @Resetter
        public static void reset() {
            ShadowMediaSession.reset();
            sessions.clear();
            controllers.clear();
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // Registers before delegating so commands find the session as soon as it has a
            // callback; the real setCallback still runs so the callback is in place when a
            // dispatch reaches the session.
            sessions.put(session.getSessionToken(), this);
            Shadow.directlyOn(session, MediaSession.class, "setCallback",
                    ClassParameter.from(MediaSession.Callback.class, callback), ClassParameter.from(Handler.class, handler));
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            sessions.put(session.getSessionToken(), this);
            this.metadata = metadata;
            // Iterates over a copy so a controller created from a metadata callback cannot disturb
            // the loop; executeOnMetadataChanged reaches the callbacks SessionController recorded
            // through its super call.
            for (MediaController controller : new ArrayList<>(controllers)) {
                if (controller.getSessionToken() == session.getSessionToken()) {
                    ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
                }
            }
        }

        void dispatch(String command, ClassParameter<?>... args) {
            // Calls a hidden MediaSession dispatch method by reflection with a RemoteUserInfo for
            // this app's package, pid and uid put before the given arguments; dispatchMediaButton,
            // for example, gets (RemoteUserInfo, Intent).
            ClassParameter<?>[] all = new ClassParameter<?>[args.length + 1];
            all[0] = ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), Process.myUid()));
            System.arraycopy(args, 0, all, 1, args.length);
            ReflectionHelpers.callInstanceMethod(MediaSession.class, session, command, all);
        }

        static SessionService of(MediaController controller) {
            // Returns null while the controller's session has set neither a callback nor metadata.
            return sessions.get(controller.getSessionToken());
        }
    }

    // Links each MediaController to SessionService: it joins the controllers list when built,
    // reads metadata from its session's shadow and sends media buttons into the session.
    @Implements(MediaController.class)
    public static class SessionController extends ShadowMediaController {
        @RealObject MediaController controller;

        @Implementation
        protected void __constructor__(android.content.Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Added after Robolectric's own construction, so this controller hears metadata set
            // from then on, not metadata set before.
            SessionService.controllers.add(controller);
        }

        @Implementation
        protected MediaMetadata getMetadata() {
            // A controller whose session is not registered yet reports no metadata, which is why
            // awaitPlaying checks for null.
            SessionService session = SessionService.of(controller);
            return session == null ? null : session.metadata;
        }

        @Implementation
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            // The callback is kept twice: super records it for executeOnMetadataChanged, and the
            // real registration lets events the framework delivers reach it as well.
            super.registerCallback(callback, handler);
            Shadow.directlyOn(controller, MediaController.class, "registerCallback",
                    ClassParameter.from(MediaController.Callback.class, callback), ClassParameter.from(Handler.class, handler));
        }

        @Implementation
        protected void unregisterCallback(MediaController.Callback callback) {
            // Removes the callback from both places registerCallback put it, so neither path calls
            // it afterwards.
            super.unregisterCallback(callback);
            Shadow.directlyOn(controller, MediaController.class, "unregisterCallback",
                    ClassParameter.from(MediaController.Callback.class, callback));
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            // Wraps the key event in an ACTION_MEDIA_BUTTON intent, the form dispatchMediaButton
            // takes, and always reports it handled.
            SessionService.of(controller).dispatch("dispatchMediaButton", ClassParameter.from(Intent.class,
                    new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event)));
            return true;
        }
    }

    // Routes each transport control to the matching dispatch method of the session behind the
    // controller that owns these controls.
    @Implements(MediaController.TransportControls.class)
    public static class SessionControls {
        @RealObject MediaController.TransportControls controls;

        private SessionService session() {
            // TransportControls is an inner class of MediaController, so its this$0 field holds
            // the owning controller, whose token finds the session.
            return SessionService.of(ReflectionHelpers.getField(controls, "this$0"));
        }

        @Implementation
        protected void play() {
            session().dispatch("dispatchPlay");
        }

        @Implementation
        protected void pause() {
            session().dispatch("dispatchPause");
        }

        @Implementation
        protected void stop() {
            session().dispatch("dispatchStop");
        }

        @Implementation
        protected void skipToNext() {
            session().dispatch("dispatchNext");
        }

        @Implementation
        protected void skipToPrevious() {
            session().dispatch("dispatchPrevious");
        }
    }
}
