/*
 * Runs the popular grid and the other category pages against the test server through
 * MainActivity's tabs. The popular category has 74 stations served in pages of 63. The test
 * scrolls to load the second page, then refreshes through the page's listener. It checks the empty
 * layouts of two categories. Last, it ages the reload time in the provider and shows the page
 * again to make it reload. FavoritesTest reuses the helpers, which read last_reloaded from the
 * provider and reach the refresh listener.
 */
package ru.lanneria.radio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.data.RadioDataContract;

/** A category's stations from the server, paged, refreshed, reloaded when old; empty layouts. */
@RunWith(HostRunner.class)
public class BrowseTest {

    @Test
    public void popularGridPagesRefreshesReloadsWhenOldAndEmptyCategoriesShowTheirLayouts() throws Exception {
        MainActivity activity = AppHost.launch();
        View popular = AppHost.currentPage(activity).getView();
        RecyclerView grid = popular.findViewById(R.id.stations_recycler_view);
        // 63 is one full first page; of the 74 popular stations, 11 are left for the next page.
        AppHost.idleUntil(() -> grid.getAdapter().getItemCount() == 63);

        // Near the end of the first full page the next page is asked from offset 63: 74 in all.
        grid.scrollToPosition(60);
        AppHost.idleUntil(() -> grid.getAdapter().getItemCount() == 74);
        grid.scrollToPosition(73);
        // Waits until a cell near the end actually shows, which proves the second page's rows are
        // bound and not only counted.
        AppHost.idleUntil(() -> AppHost.texts(grid, R.id.radio_title).contains("Волна 70"));

        // Pull to refresh: the category is replaced by its first page and marked reloaded.
        long reloaded = lastReloaded(activity, -2);
        refreshListener(popular).onRefresh();
        // Both must hold: the count falls back to the first page, and the reload time moves
        // forward.
        AppHost.idleUntil(() -> grid.getAdapter().getItemCount() == 63 && lastReloaded(activity, -2) > reloaded);
        long refreshed = lastReloaded(activity, -2);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        View myStations = show(activity, tabs, 1);
        AppHost.idleUntil(() -> shows(myStations, activity.getString(R.string.my_stations_empty)));
        View recommended = show(activity, tabs, 3);
        AppHost.idleUntil(() -> shows(recommended, activity.getString(R.string.recommended_empty)));

        // Aged past 30 minutes, the category reloads when its page is shown.
        show(activity, tabs, 5);
        ContentValues aged = new ContentValues();
        // 31 minutes back is just past the 30-minute limit; the update must hit exactly the one
        // row of category -2.
        aged.put("last_reloaded", System.currentTimeMillis() - 31 * 60_000L);
        assertEquals(1, activity.getContentResolver().update(RadioDataContract.Category.getCategoryByIdUri(-2), aged, null, null));
        show(activity, tabs, 2);
        AppHost.idleUntil(() -> lastReloaded(activity, -2) > refreshed);
    }

    /** Selects the tab and returns its page once shown. */
    private static View show(MainActivity activity, TabLayout tabs, int position) {
        tabs.getTabAt(position).select();
        // The current page can be null right after selecting, until the pager has made it.
        AppHost.idleUntil(() -> AppHost.currentPage(activity) != null);
        return AppHost.currentPage(activity).getView();
    }

    static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Only the first view with the text counts, and it must be on screen, not merely present
        // in a hidden layout.
        return !found.isEmpty() && found.get(0).isShown();
    }

    /**
     * The listener a pull on the page's SwipeRefreshLayout calls. (The pull itself ends in a view
     * animation whose end Robolectric does not hand to the spinner view, so it never calls it.)
     */
    static SwipeRefreshLayout.OnRefreshListener refreshListener(View page) throws Exception {
        // SwipeRefreshLayout keeps its listener in the private field mListener, which is read by
        // reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        return (SwipeRefreshLayout.OnRefreshListener) listener.get(page.findViewById(R.id.refresh_layout));
    }

    static long lastReloaded(MainActivity activity, int categoryId) {
        try (Cursor c = activity.getContentResolver().query(RadioDataContract.Category.getCategoryByIdUri(categoryId), null, null, null, null)) {
            // Fails at once if the category has no row, rather than reading from an empty cursor.
            assertTrue(c.moveToFirst());
            return c.getLong(c.getColumnIndex("last_reloaded"));
        }
    }
}
