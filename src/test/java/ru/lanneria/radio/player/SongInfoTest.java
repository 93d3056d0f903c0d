/*
 * Follows station 3 from a tap in the launcher through the session metadata, the player panel, the
 * player screen and the server's pushed songs, checking that song text, cover size, panel colours
 * and the end of pushes on pause all agree. One idleUntil loop watches song changes until each of
 * three facts has been seen at least once, since the songs rotate on the server's schedule.
 * PlayTest's session shadows carry metadata from the service to the controller the test reads.
 */
package ru.lanneria.radio.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.utility.mediastylepalette.MediaNotificationProcessor;

import stubserver.StubServer;

/** The playing song and its cover reach the session, the panel and the player screen. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PlayTest.SessionService.class, PlayTest.SessionController.class, PlayTest.SessionControls.class})
public class SongInfoTest {

    @Test
    public void songCoverAndColoursFollowTheStreamAndTheServer() throws Exception {
        StubServer server = HostRunner.server();
        List<Metadata> pushed = new ArrayList<>();
        // Records every notification the shared API client receives, so pushes can be matched to
        // songs and counted after the pause.
        RadioApplication.radioAPIClient.addServerNotificationListener(n -> pushed.add((Metadata) n));
        MainActivity activity = AppHost.launch();
        AtomicReference<MediaControllerCompat> controller = new AtomicReference<>();
        activity.addServiceConnectListener(s -> controller.set(new MediaControllerCompat(activity, s.getMediaSessionToken())));
        // Station 3 plays "Гроза", "Огонь" and "Север" (without artwork) in turn.
        PlayTest.shownStations(activity).getChildAt(2).performClick();
        PlayTest.awaitPlaying(controller, 3);

        View panel = activity.findViewById(R.id.player_panel);
        // The width a found cover is expected at, truncated by the cast; on a 1080 px wide screen
        // this is 756.
        int coverSize = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.7);
        // seen[0] is a full-size cover for a song with artwork, seen[1] the 128 px logo for the
        // song without, seen[2] the latest push naming the current song.
        boolean[] seen = new boolean[3];
        AppHost.idleUntil(() -> {
            MediaMetadataCompat metadata = controller.get().getMetadata();
            String artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            String song = artist + " - " + metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
            // Only a state where the metadata matches the server's current song and the panel's
            // author line is judged, so the checks never mix two songs.
            if (!song.equals(server.nowPlaying(3))
                    || !AppHost.texts(panel, R.id.song_author).get(0).equals(artist + " — Рок Станция")) {
                return false;
            }
            // The cover the search finds is asked for at 70 % of the screen width; the logo is 128 px.
            boolean noArtwork = song.endsWith("Север");
            Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            // |= keeps a fact once seen, because later songs would otherwise clear it.
            seen[noArtwork ? 1 : 0] |= art.getWidth() == (noArtwork ? 128 : coverSize);
            // The server sends the songs of the station it was told of (radio.startPlaying).
            Metadata last = pushed.isEmpty() ? null : pushed.get(pushed.size() - 1);
            seen[2] |= last != null && song.equals(last.artist + " - " + last.title);
            return seen[0] && seen[1] && seen[2];
        });

        // The panel shows the artwork and takes its colours from it.
        ImageView cover = panel.findViewById(R.id.station_cover);
        AtomicReference<Integer> analysed = new AtomicReference<>();
        AtomicReference<MediaNotificationProcessor> colours = new AtomicReference<>();
        AppHost.idleUntil(() -> {
            Bitmap art = controller.get().getMetadata().getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            // The corner pixel serves as a fingerprint of the current artwork: when it changes, a
            // new palette is computed and the old result dropped.
            int colour = art.getPixel(0, 0);
            if (analysed.get() == null || analysed.get() != colour) {
                analysed.set(colour);
                colours.set(null);
                new MediaNotificationProcessor(activity).getPaletteAsync(p -> {
                    // A palette that finishes after the art changed again is ignored, since its
                    // colour no longer matches.
                    if (analysed.get() == colour) {
                        colours.set(p);
                    }
                }, art);
                // Returns false after starting an analysis so a later poll sees the result.
                return false;
            }
            // Passes when the panel background is the palette's background colour and the cover
            // shows the same artwork at (72, 72).
            return colours.get() != null && panel.getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) panel.getBackground()).getColor() == colours.get().getBackgroundColor()
                    && ((BitmapDrawable) cover.getDrawable()).getBitmap().getPixel(72, 72) == colour;
        });

        // The player screen, opened from the panel, shows the song too.
        panel.performClick();
        // Robolectric only records the started activity, so its intent is used to build and set up
        // the player screen by hand.
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        AppHost.idleUntil(() -> AppHost.texts(player.findViewById(R.id.song_title), R.id.song_title).contains(
                controller.get().getMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE)));

        // Paused, the server hears radio.stopPlaying and sends no more songs.
        player.finish();
        panel.findViewById(R.id.pause_button).performClick();
        PlayTest.awaitState(controller.get(), PlaybackStateCompat.STATE_PAUSED);
        // Half a second lets a push already on its way land before counting; a full song period
        // with no new push then shows the server stopped sending.
        AppHost.idleFor(500);
        int count = pushed.size();
        AppHost.idleFor(server.songPeriodMillis());
        assertEquals(count, pushed.size());
    }
}
