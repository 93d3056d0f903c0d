/*
 * Follows one favorite through the launcher's pages, the provider and the test server. Checking
 * the news tab's box puts Ретро Волна into category -1000. A refresh of my stations reloads that
 * category from the server, proving the server kept it. The popular grid marks the same station.
 * Unchecking it in my stations clears all three. AncestorNotifyingResolver is needed because the
 * provider announces favorites on the stations root, and the lists observe uris below it;
 * PlayerActivityTest uses it too.
 */
package ru.lanneria.radio.fragments;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.data.RadioDataContract;

/** Favorites from the list checkbox, kept in the provider and on the server. */
@RunWith(HostRunner.class)
@Config(shadows = FavoritesTest.AncestorNotifyingResolver.class)
public class FavoritesTest {

    @Test
    public void checkboxAddsAndRemovesAFavoriteThatTheServerKeepsAndEveryListMarks() throws Exception {
        MainActivity activity = AppHost.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(4).select();
        RecyclerView news = stations(AppHost.currentPage(activity));
        AppHost.idleUntil(() -> AppHost.texts(news, R.id.station_title).equals(RETRO));
        // The tap on the checkbox alone must make the favorite, with no other step.
        news.getChildAt(0).findViewById(R.id.favorite_check_box).performClick();

        // My stations: the provider's row, which the server keeps too (radio.getFavorites on refresh).
        tabs.getTabAt(1).select();
        Fragment my = AppHost.currentPage(activity);
        RecyclerView mine = stations(my);
        AppHost.idleUntil(() -> AppHost.texts(mine, R.id.station_title).equals(RETRO));
        long reloaded = BrowseTest.lastReloaded(activity, -1000);
        BrowseTest.refreshListener(my.getView()).onRefresh();
        // Waiting for the reload time to move proves the refresh came back from the server before
        // the provider is read.
        AppHost.idleUntil(() -> BrowseTest.lastReloaded(activity, -1000) > reloaded);
        assertEquals(RETRO, favorites(activity));

        // The popular grid, the next page, marks the favorite alone.
        RecyclerView popular = stations(activity.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof GridStationsFragment).findFirst().get());
        // Ретро Волна is the grid's second cell, so only that cell shows the mark.
        AppHost.idleUntil(() -> popular.getChildCount() > 2 && marks(popular).equals(Arrays.asList(false, true, false)));

        // Unchecked in my stations: gone there, from the grid's marks and from the server's list.
        AppHost.idleUntil(() -> mine.getAdapter().getItemCount() == 1 && AppHost.texts(mine, R.id.station_title).equals(RETRO));
        View box = mine.getChildAt(0).findViewById(R.id.favorite_check_box);
        box.performClick();
        AppHost.idleUntil(() -> BrowseTest.shows(my.getView(), activity.getString(R.string.my_stations_empty)));
        // A second tap on the row as the list empties: its position is past the list's end.
        box.performClick();
        // The grid's marks are cleared through the provider's notification, with no reload of the
        // grid.
        AppHost.idleUntil(() -> marks(popular).equals(Arrays.asList(false, false, false)));
        long removed = BrowseTest.lastReloaded(activity, -1000);
        BrowseTest.refreshListener(my.getView()).onRefresh();
        AppHost.idleUntil(() -> BrowseTest.lastReloaded(activity, -1000) > removed);
        // After a refresh from the server the category is empty, proving the server dropped the
        // favorite too.
        assertEquals(Collections.emptyList(), favorites(activity));
    }

    private static final List<String> RETRO = Collections.singletonList("Ретро Волна");

    private static RecyclerView stations(Fragment page) {
        return page.getView().findViewById(R.id.stations_recycler_view);
    }

    /** The titles in the provider's my-stations category. */
    private static List<String> favorites(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        try (Cursor c = activity.getContentResolver().query(RadioDataContract.Station.getStationsByCategoryUri(-1000), null, null, null, null)) {
            while (c.moveToNext()) {
                titles.add(c.getString(c.getColumnIndex("title")));
            }
        }
        return titles;
    }

    /** Whether the grid's first cells show the favorite mark by their titles. */
    private static List<Boolean> marks(RecyclerView grid) {
        List<Boolean> marks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.radio_title);
            // The mark is the title's first compound drawable; a cell without it has null there.
            marks.add(title.getCompoundDrawables()[0] != null);
        }
        return marks;
    }

    /**
     * The host's part: Android tells a content observer of changes to its uri's ancestors too (the
     * provider announces favorites on the stations root); Robolectric's resolver does not.
     */
    @Implements(ContentResolver.class)
    public static class AncestorNotifyingResolver extends ShadowContentResolver {
        @Implementation
        @Override
        protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
            super.notifyChange(uri, observer, flags);
            try {
                // The observer list is a private static field of ShadowContentResolver, so it is
                // read with get(null).
                Field entries = ShadowContentResolver.class.getDeclaredField("contentObservers");
                entries.setAccessible(true);
                for (Object entry : (List<?>) entries.get(null)) {
                    Uri observed = (Uri) field(entry, "uri");
                    ContentObserver o = (ContentObserver) field(entry, "observer");
                    if (o != observer && uri.getAuthority().equals(observed.getAuthority())
                            && observed.getPath().startsWith(uri.getPath() + "/")) {
                        o.dispatchChange(false, uri);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // A failed reflective lookup fails the test rather than silently dropping
                // notifications.
                throw new AssertionError(e);
            }
        }

        private static Object field(Object entry, String name) throws ReflectiveOperationException {
            // Each entry is read by its own class's declared fields, uri and observer, since the
            // entry type is private to the shadow.
            Field field = entry.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(entry);
        }
    }
}
