/*
 * Covers the launcher's liked-tracks tab, which caches likes in the Room database RadioDb and
 * pages them from the server. The main test first waits out the pager's early liked-tracks
 * request. It then adds 70 likes through RadioAPIClient, reads them back through the tab,
 * refreshes, checks the stored cover links and drives the bottom sheet's actions through action().
 * Two short tests cover CoverLoader, where a newer lookup replaces an older one, and the status
 * LiveData built from a PagingRequestHelper.
 */
package ru.lanneria.radio.newarch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.paging.PagingRequestHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.network.requests.GetLikedTracksRequest;
import ru.lanneria.radio.newarch.repository.NetworkState;
import ru.lanneria.radio.newarch.util.CoverLoader;
import ru.lanneria.radio.newarch.util.MusicTrackIdentity;
import ru.lanneria.radio.newarch.util.PagingRequestHelperExtKt;

/** The launcher's liked-tracks tab, cached in Room and paged from the server, with its actions. */
@RunWith(HostRunner.class)
public class LikedTracksTest {

    @Test
    public void likedTabListsCachesRefreshesAndActsOnTheUsersLikes() {
        MainActivity main = AppHost.launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        AppHost.idleUntil(() -> tabs.getTabCount() == 6);
        // Rebuilding its pages, the pager shows the liked tracks tab for a moment, and that page
        // asks for the (still empty) likes: the user likes tracks once the answer is in.
        RadioAPIClient api = RadioApplication.radioAPIClient;
        AppHost.idleFor(500);
        // The connection's map of requests waiting for answers is read by reflection. The test
        // waits until no GetLikedTracksRequest is left in it, so the early empty answer cannot
        // land after the likes are added.
        Map<Integer, ?> pending = ReflectionHelpers.getField(ReflectionHelpers.getField(api, "radioAPIConnection"), "requestsHashMap");
        AppHost.idleUntil(() -> pending.values().stream().noneMatch(request -> request instanceof GetLikedTracksRequest));
        // 70 likes through the app (newest first on the server), more than a page of 63.
        for (int i = 1; i <= 68; i++) {
            api.addLikedTrack("Артист " + i, "Песня " + i);
        }
        api.addLikedTrack("Сергей Громов", "Дорога домой"); // no artwork
        api.addLikedTrack("Северный Ветер", "Рассвет");
        tabs.getTabAt(0).view.performClick();
        Fragment page = AppHost.currentPage(main);
        RecyclerView list = page.getView().findViewById(R.id.liked_tracks_recycler_view);
        // 70 is more than one page of 63, so the adapter must report the likes from beyond the
        // first page as well.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 70);
        assertEquals(Arrays.asList("Рассвет", "Дорога домой", "Песня 68"), AppHost.texts(list, R.id.liked_track_title).subList(0, 3));

        // A track liked since shows after a pull to refresh.
        api.addLikedTrack("Лунный Сад", "Белые ночи");
        SwipeRefreshLayout refresh = page.getView().findViewById(R.id.liked_tracks_refresh_layout);
        // The refresh listener is taken by reflection and called directly, as a pull gesture would
        // call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 71 && !refresh.isRefreshing());
        // Scrolling to the top makes the first attached child the newest row.
        list.scrollToPosition(0);
        AppHost.idleUntil(() -> AppHost.texts(list, R.id.liked_track_title).get(0).equals("Белые ночи"));

        // Covers are looked up and stored: the found artwork, none where the catalogue has none.
        RadioDb db = ServiceLocator.Companion.instance(main).getRepository().getDb();
        // The first four rows in query order are checked. true means the stored link ends with the
        // 160x160 artwork name, and false means no such link, as for tracks without artwork.
        AppHost.idleUntil(() -> covers(db).equals(Arrays.asList(
                "Лунный Сад " + true, "Северный Ветер " + true, "Сергей Громов " + false, "Артист 68 " + false)));

        // A tap opens the track's actions: copy, the four music services, delete.
        String song = "Лунный Сад - Белые ночи";
        action(list, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(song, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        int[] services = {R.id.action_google_music, R.id.action_yandex_music, R.id.action_vk, R.id.action_zvooq};
        // Runs in step with services. Each action must start an ACTION_VIEW intent whose host and
        // query parameter name, the parameter holding "artist - title", match the same entry here.
        String[] queries = {"play.google.com q", "music.yandex.ru text", "vk.com q", "zvuk.com query"};
        for (int i = 0; i < services.length; i++) {
            action(list, services[i]);
            Intent view = shadowOf(main).getNextStartedActivity();
            Uri uri = view.getData();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(queries[i], uri.getHost() + " " + uri.getQueryParameterNames().stream()
                    .filter(name -> song.equals(uri.getQueryParameter(name))).findFirst().orElse(null));
        }
        action(list, R.id.action_delete);
        // Delete removes the newest like both from the list and on the server, which serverCount
        // confirms with 70 left.
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() == 70
                && AppHost.texts(list, R.id.liked_track_title).get(0).equals("Рассвет") && serverCount(api) == 70);
    }

    @Test
    public void aCoverLookupReplacedByAnotherReportsNothing() {
        List<String> results = new ArrayList<>();
        CoverLoader loader = new CoverLoader(160, (track, link) -> {
            results.add(track.getArtist() + " " + link);
            return Unit.INSTANCE;
        });
        // The second lookup replaces the first before either finishes. Only its result is
        // expected, with a link in the requested 160 size.
        loader.loadNextCover(Arrays.asList(new MusicTrackIdentity("Северный Ветер", "Рассвет")).listIterator());
        loader.loadNextCover(Arrays.asList(new MusicTrackIdentity("Лунный Сад", "Белые ночи")).listIterator());
        AppHost.idleUntil(() -> !results.isEmpty());
        assertTrue(results.toString(), results.get(0).matches("Лунный Сад http://.*/160x160bb\\.png"));
    }

    @Test
    public void aPageFailingWithoutMessageShowsAsFailed() {
        // Runnable::run runs each request at once on the calling thread.
        PagingRequestHelper helper = new PagingRequestHelper(Runnable::run);
        LiveData<NetworkState> state = PagingRequestHelperExtKt.createStatusLiveData(helper);
        // The failure carries an IOException with no message.
        helper.runIfNotRunning(PagingRequestHelper.RequestType.INITIAL, callback -> callback.recordFailure(new IOException()));
        // Idling the main looper delivers the value the LiveData posted.
        shadowOf(Looper.getMainLooper()).idle();
        // error(null) is the failed state with no message, so a missing message still counts as a
        // failure.
        assertEquals(NetworkState.Companion.error(null), state.getValue());
    }

    /** Taps the first row, then the action in the sheet that opens; the sheet closes. */
    private static void action(RecyclerView list, int id) {
        // The first attached child is the top row, which holds the newest like when the list is
        // scrolled to the top.
        list.getChildAt(0).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(id).performClick();
        assertFalse(sheet.isShowing());
    }

    /**
     * Asks for a one-item page of likes and returns its totalCount, the server's full count. The
     * main looper is idled until the answer arrives.
     */
    private static int serverCount(RadioAPIClient api) {
        AtomicReference<Integer> count = new AtomicReference<>();
        api.loadLikedTracks(0, 1, (request, response) -> count.set(response.totalCount));
        AppHost.idleUntil(() -> count.get() != null);
        return count.get();
    }

    private static List<String> covers(RadioDb db) {
        List<String> covers = new ArrayList<>();
        try (Cursor cursor = db.query("SELECT artist, cover_link FROM liked_track", null)) {
            while (cursor.moveToNext() && covers.size() < 4) {
                // String.valueOf turns a null cover_link into "null", so such a row yields false
                // instead of throwing.
                covers.add(cursor.getString(0) + " " + String.valueOf(cursor.getString(1)).endsWith("/160x160bb.png"));
            }
        }
        return covers;
    }
}
