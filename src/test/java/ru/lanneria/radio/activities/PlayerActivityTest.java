/*
 * Drives the full player screen with the launcher, the player service and the test server
 * together. Tapping a grid station shows the panel, and tapping the panel yields the
 * PlayerActivity intent. The test then checks, in order, the pager and colours, liking with copy
 * and share, favorites, pause and play, the delayed switch on next, and the playlist link. It ends
 * with a category change from the launcher. A MediaControllerCompat on the service's session
 * watches metadata and playback state. Callbacks registered on it act at the moment news arrives,
 * and the later steps depend on the state the earlier ones leave. likedTracks() is shared with the
 * played-songs test.
 */
package ru.lanneria.radio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.fragments.FavoritesTest;
import ru.lanneria.radio.fragments.PlayingStationFragment;
import ru.lanneria.radio.newarch.entity.LikedTrack;
import ru.lanneria.radio.player.PlayTest;
import ru.lanneria.radio.player.service.PlayerService;
import ru.lanneria.radio.utility.ColorScheme;

/** The player screen, opened from the panel while a station of the launcher's grid plays. */
@RunWith(HostRunner.class)
@Config(shadows = {PlayTest.SessionService.class, PlayTest.SessionController.class, PlayTest.SessionControls.class,
        FavoritesTest.AncestorNotifyingResolver.class})
public class PlayerActivityTest {

    @Test
    public void playerScreenFollowsAndControlsThePlayingStation() {
        MainActivity main = AppHost.launch();
        // The grid's third cell is the station with aid 3, which later pages and checks rely on.
        PlayTest.shownStations(main).getChildAt(2).performClick(); // Рок Станция
        Fragment panel = main.getSupportFragmentManager().findFragmentById(R.id.player_panel_container);
        AppHost.idleUntil(() -> panel.getView().findViewById(R.id.player_panel).getVisibility() == View.VISIBLE);
        panel.getView().performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, started).setup().get();

        ViewPager pager = player.findViewById(R.id.pager);
        TextView station = player.findViewById(R.id.title_view);
        TextView title = player.findViewById(R.id.song_title);
        TextView artist = player.findViewById(R.id.artist);
        AppHost.idleUntil(() -> pager.getAdapter() != null && title.getVisibility() == View.VISIBLE
                && player.findViewById(R.id.pause_button).getVisibility() == View.VISIBLE);
        // The pager holds one page per station of the popular category (-2), and it opens on the
        // tapped station's position, 2.
        assertEquals(stationCount(player, -2), pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Рок Станция", station.getText().toString());
        // The colour scheme of the page's cover (a plain colour, not the default) colours the screen.
        int defaultBackground = ColorScheme.defaultDarkScheme().getBackgroundColor();
        AppHost.idleUntil(() -> {
            // Waits for the page of station aid 3 to work out a scheme from its cover. A scheme
            // equal to the default would mean no cover had been read yet.
            ColorScheme scheme = page(player, 3).getColorScheme();
            return scheme.getBackgroundColor() != defaultBackground && scheme.getPrimaryColor() == station.getCurrentTextColor()
                    && ((ColorDrawable) player.findViewById(R.id.background_view).getBackground()).getColor()
                    == scheme.getBackgroundColor();
        });
        AtomicReference<PlayerService> service = new AtomicReference<>();
        // service.get() is read on the next line, so this relies on the listener being called
        // before addServiceConnectListener returns.
        player.addServiceConnectListener(service::set);
        MediaControllerCompat session = new MediaControllerCompat(player, service.get().getMediaSessionToken());
        // A fresh song with artwork (they change every few seconds; Север has none) is liked as
        // soon as it shows, before its cover can come; that leaves time for the checks on it.
        String first = title.getText().toString();
        // updatedSongs records every metadata title in arrival order. likedAt stores the list's
        // size at the like, which is the index just past the liked song's entry.
        List<String> updatedSongs = new ArrayList<>();
        AtomicInteger likedAt = new AtomicInteger(-1);
        session.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                String shown = metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                updatedSongs.add(shown);
                // Liking waits for a real new song: a non-empty title that differs from the one
                // shown at start and is not Север, which never gets a cover.
                if (likedAt.get() < 0 && shown != null && !shown.isEmpty() && !shown.equals(first) && !shown.equals("Север")) {
                    // If the third update brings the new song, likedAt becomes 3, so the later
                    // subList(3, …) holds only the updates that came after it.
                    likedAt.set(updatedSongs.size());
                    click(player, R.id.like_button);
                }
            }
        });
        AppHost.idleUntil(() -> likedAt.get() >= 0);
        // Read once the like has been sent, while the views still show that song, to get the exact
        // "artist - title" the server should store.
        String song = artist.getText() + " - " + title.getText();
        AppHost.idleUntil(() -> likedTracks().equals(song.toLowerCase()));

        // Tapping the title copies "artist - title" to the clipboard and shows the Russian toast
        // checked below.
        title.performClick();
        ClipboardManager clipboard = (ClipboardManager) player.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(song, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Название песни скопировано", ShadowToast.getTextOfLatestToast());
        // With a song playing, the share text names both the song and the station.
        assertEquals(player.getString(R.string.sharing_text_song_and_station, song, "Рок Станция"), sharedText(player));

        // The song's cover comes as new metadata of the same song: the heart stays on and the
        // next tap unlikes.
        String likedTitle = title.getText().toString();
        AppHost.idleUntil(() -> {
            // Each round advances the main looper's clock by 50 ms so that the server's songs and
            // covers keep coming. The wait ends when the liked title shows up again after the
            // like, which is its cover update.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return updatedSongs.subList(likedAt.get(), updatedSongs.size()).contains(likedTitle);
        });
        // The song is unchanged, so the like button still refers to it, and the next tap unlikes
        // it.
        assertEquals(song, artist.getText() + " - " + title.getText());
        assertEquals(R.drawable.ic_music_track_like_enabled, icon(player, R.id.like_button));
        click(player, R.id.like_button);
        AppHost.idleUntil(() -> likedTracks().isEmpty());

        click(player, R.id.favorite_button);
        AppHost.idleUntil(() -> icon(player, R.id.favorite_button) == R.drawable.ic_nav_bar_favorite_selected);
        // Category -1000 holds the favorites; the heart adds this station there, and the second
        // tap removes it.
        assertEquals(1, stationCount(player, -1000));
        click(player, R.id.favorite_button);
        AppHost.idleUntil(() -> icon(player, R.id.favorite_button) == R.drawable.ic_nav_bar_favorite_default);
        assertEquals(0, stationCount(player, -1000));

        click(player, R.id.pause_button);
        // The pause is confirmed on the session first and only then on the screen's buttons.
        PlayTest.awaitState(session, PlaybackStateCompat.STATE_PAUSED);
        AppHost.idleUntil(() -> player.findViewById(R.id.play_button).getVisibility() == View.VISIBLE);
        click(player, R.id.play_button);
        AppHost.idleUntil(() -> player.findViewById(R.id.pause_button).getVisibility() == View.VISIBLE);

        // Next: the new page's station shows at once without the old song; the old station pauses
        // and the new one plays 400 ms later.
        List<String> events = new ArrayList<>();
        // Uptime is taken at the click; the idleFor(400) below is what moves Robolectric's clock
        // past the delay.
        long clicked = SystemClock.uptimeMillis();
        session.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                events.add("state " + state.getState());
            }

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // Recorded only on the first metadata of station 4, with whether at least 400 ms
                // of uptime had passed since the click.
                if (metadata.getLong(PlayerService.METADATA_KEY_STATION_ID) == 4 && !events.contains("station 4")) {
                    events.add("station 4");
                    events.add("after " + (SystemClock.uptimeMillis() - clicked >= 400));
                }
            }
        });
        click(player, R.id.next_button);
        // The page, title and share text change at once, before any playback news; with no song,
        // only the station is shared.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("Джаз Вечер", station.getText().toString());
        assertEquals(player.getString(R.string.sharing_text_station_only, "Джаз Вечер"), sharedText(player));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.idleUntil(() -> events.contains("station 4")
                && session.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        int paused = events.indexOf("state " + PlaybackStateCompat.STATE_PAUSED);
        // The pause of the old station must come before station 4's metadata, and that metadata
        // must come at least 400 ms after the click; the message lists every event.
        assertTrue(events.toString(), paused >= 0 && paused < events.indexOf("station 4") && events.contains("after true"));

        // The playlist button opens the playing station's played songs. (The EQ and wake-up
        // buttons and their icons are tested with the equalizer and the alarm timer.)
        click(player, R.id.playlist_button);
        Intent playlist = shadowOf(player).getNextStartedActivity();
        assertEquals(PlayedSongsActivity.class.getName(), playlist.getComponent().getClassName());
        // The playlist intent carries the station now playing, 4, and not the one first opened.
        assertEquals(4, playlist.getLongExtra("STATION_ID_EXTRA", 0));

        // A station of another category plays from the launcher: the screen loads that category
        // afresh, and a swipe as the news comes reads no cursor that the old load has closed.
        session.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                // A category other than -2 means the launcher's news station has started. The
                // callback removes itself and swipes at that very moment, the case where an old
                // cursor may have closed.
                if (metadata.getLong(PlayerService.METADATA_KEY_CATEGORY_ID) != -2) {
                    session.unregisterCallback(this);
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        View news = AppHost.currentPage(main).getView();
        AppHost.idleUntil(() -> AppHost.texts(news, R.id.station_title).equals(Collections.singletonList("Ретро Волна")));
        ((RecyclerView) news.findViewById(R.id.stations_recycler_view)).getChildAt(0).performClick();
        // The pager reloads with the news category's single station and goes back to page 0.
        AppHost.idleUntil(() -> pager.getAdapter().getCount() == 1 && "Ретро Волна".equals(station.getText().toString()));
        assertEquals(0, pager.getCurrentItem());
    }

    private static PlayingStationFragment page(PlayerActivity player, long aid) {
        for (Fragment fragment : player.getSupportFragmentManager().getFragments()) {
            // Pages are found by their station's aid, not by position; if none matches, the test
            // fails with an AssertionError.
            if (fragment instanceof PlayingStationFragment && ((PlayingStationFragment) fragment).getStation().aid == aid) {
                return (PlayingStationFragment) fragment;
            }
        }
        throw new AssertionError("no page for station " + aid);
    }

    private static void click(PlayerActivity player, int id) {
        player.findViewById(id).performClick();
    }

    private static int icon(PlayerActivity player, int id) {
        // Compares drawables by the resource they were created from, as recorded by Robolectric's
        // shadow.
        return shadowOf(((ImageButton) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String sharedText(PlayerActivity player) {
        click(player, R.id.share_button);
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share button starts a chooser whose wrapped EXTRA_INTENT carries the text.
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static int stationCount(Context context, int categoryId) {
        try (android.database.Cursor cursor = context.getContentResolver().query(
                RadioDataContract.Station.getStationsByCategoryUri(categoryId), null, null, null, null)) {
            // The count is read from the provider's category uri, and the try-with-resources block
            // closes the cursor.
            return cursor.getCount();
        }
    }

    /** The user's liked tracks as the server keeps them, "artist - title" lower-cased, one a line. */
    static String likedTracks() {
        AtomicReference<String> result = new AtomicReference<>();
        // Asks for only the first 10 liked tracks, which is enough for the one song these tests
        // like. The callback joins their display titles with newlines, so no likes gives the empty
        // string.
        RadioApplication.radioAPIClient.loadLikedTracks(0, 10, (request, response) -> {
            StringBuilder text = new StringBuilder();
            for (LikedTrack track : response.list) {
                text.append(text.length() > 0 ? "\n" : "").append(track.displayTitle().toLowerCase());
            }
            result.set(text.toString());
        });
        // Idles the host until the callback has stored a result, so the call returns only after
        // the server has answered.
        AppHost.idleUntil(() -> result.get() != null);
        return result.get();
    }
}
