/*
 * Checks the played-songs screen of station 3 against the host's test server, which changes songs
 * every fixed period. The test first opens the screen and checks the newest-first history, its
 * order and its row texts. It then likes the first song and waits until the cover queue has
 * drained. Last, it reopens the screen to see the like marked on every row of that song. The liked
 * list is emptied again at the end. open() runs the start intent through Robolectric and waits
 * until rows show and the spinner is gone.
 */
package ru.lanneria.radio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.models.MusicTrack;

/** The songs a station played, newest first, with times, looked-up covers and like boxes. */
@RunWith(HostRunner.class)
public class PlayedSongsActivityTest {

    @Test
    public void playedSongsShowWhatTheStationPlayedWithTimesCoversAndLikes() throws Exception {
        // Every played song is exactly one period after the one before it, so the period is read
        // from the server to predict the earlier songs' times.
        long period = HostRunner.server().songPeriodMillis();
        long opened = System.currentTimeMillis();
        PlayedSongsActivity activity = open();
        long loaded = System.currentTimeMillis();

        // Newest first: the song playing when asked, then one song a period earlier each, in the
        // station's turn (Гроза, Огонь, Север).
        assertEquals("Рок Станция", ((TextView) activity.findViewById(R.id.title_view)).getText().toString());
        List<MusicTrack> songs = ReflectionHelpers.getField(activity, "playedSongs");
        long newest = songs.get(0).playDate.getTime();
        // The song playing when asked began less than a period before the screen was opened and no
        // later than the list was loaded, hence this window.
        assertTrue(newest > opened - period && newest <= loaded);
        List<String> turn = Arrays.asList("Гроза", "Огонь", "Север");
        for (int i = 1; i < songs.size(); i++) {
            assertEquals(newest - i * period, songs.get(i).playDate.getTime());
            // Going back one song moves back one step in the turn; with three titles that is index
            // + 2 mod 3. For example, if the newer song is Огонь (1), the older one must be (1 +
            // 2) % 3 = 0, Гроза.
            assertEquals((turn.indexOf(songs.get(i - 1).title) + 2) % 3, turn.indexOf(songs.get(i).title));
        }
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        View first = recycler.getChildAt(0);
        assertEquals(songs.get(0).artist + " - " + songs.get(0).title, text(first, R.id.subtitle_view) + " - " + text(first, R.id.title_view));
        // A default SimpleDateFormat uses the locale's short date-and-time pattern, so the row
        // must show exactly that text.
        assertEquals(new SimpleDateFormat().format(new Date(newest)), text(first, R.id.played_song_timestamp));
        // The like box likes the song by its track id and stays checked while the covers come in
        // one after another: songs of the artwork catalogue get the found artwork at the list's
        // size, the one without artwork keeps none.
        likeBox(recycler).performClick();
        String liked = songs.get(0).title;
        // The liked list holds only this song, as "artist - title" in lower case; likedTracks()
        // asks the server for it.
        AppHost.idleUntil(() -> PlayerActivityTest.likedTracks().equals((songs.get(0).artist + " - " + liked).toLowerCase()));
        Iterator<?> covers = ReflectionHelpers.getField(activity, "coverQueueIterator");
        // Done when the queue's iterator is used up and each song's link ends in the artwork size
        // exactly when it is not Север; the != acts as an exclusive or.
        AppHost.idleUntil(() -> !covers.hasNext() && songs.stream().allMatch(song ->
                song.coverLink.endsWith("/160x160bb.png") != song.title.equals("Север")));
        // The box is looked up again because cover rebinds may have replaced the row's view.
        assertTrue(likeBox(recycler).isChecked());
        // Opened again, the list marks every row of the liked song.
        RecyclerView list = open().findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is checked exactly when its title is the liked one, including older plays of
            // the same song.
            assertEquals(text(row, R.id.title_view).equals(liked), ((CheckBox) row.findViewById(R.id.song_like_check_box)).isChecked());
        }
        // The first screen's box is tapped again to unlike, and the wait until the list is empty
        // restores the server's liked list.
        likeBox(recycler).performClick();
        AppHost.idleUntil(() -> PlayerActivityTest.likedTracks().isEmpty());
    }

    /** The first row's like box as shown now: a row bound again (a cover arriving) may get another view. */
    private static CheckBox likeBox(RecyclerView list) {
        // The holder for adapter position 0 is the current one, whereas getChildAt(0) could return
        // a view left over from an earlier bind.
        return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.song_like_check_box);
    }

    private static PlayedSongsActivity open() {
        // start() needs a launching activity; Robolectric only records the intent, so it is taken
        // back and built by hand.
        Activity from = Robolectric.setupActivity(Activity.class);
        PlayedSongsActivity.start(from, 3, "Рок Станция");
        PlayedSongsActivity activity = Robolectric.buildActivity(PlayedSongsActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Both conditions are needed: rows can show before the load has finished and hidden the
        // progress bar.
        AppHost.idleUntil(() -> list.getChildCount() > 0
                && activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
