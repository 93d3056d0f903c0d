/*
 * Launches the app against the server's data and checks its tabs. The first test expects the fixed
 * liked-tracks and my-stations tabs, then the server's three categories, then search, with the
 * default category selected and its stations shown. The second test seeds the content provider
 * with the default category alone before launch, so the categories arrive in two steps and the
 * same tab must stay selected.
 */
package ru.lanneria.radio;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanneria.radio.activities.MainActivity;
import ru.lanneria.radio.data.RadioDataContract;

/** The app starts, opens a session and shows the server's categories and stations. */
@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void launcherShowsServerCategoriesAsTabsAndTheDefaultCategoryStations() {
        MainActivity activity = AppHost.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> stations = new ArrayList<>();
        // Polls until all six tabs and some stations are present; the titles are re-read on each
        // pass because the shown page can change.
        AppHost.idleUntil(() -> {
            Fragment page = AppHost.currentPage(activity);
            stations.clear();
            if (page != null) {
                stations.addAll(AppHost.texts(page.getView(), R.id.radio_title));
            }
            return tabs.getTabCount() == 6 && !stations.isEmpty();
        });

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // Expected order: the two fixed tabs, the server's categories in server order, then search
        // last.
        assertEquals(Arrays.asList(activity.getString(R.string.liked_tracks_title),
                activity.getString(R.string.my_stations_title), "Популярные", "Рекомендуемые", "Новинки",
                activity.getString(R.string.search_title)), titles);
        // The default category (popular, a grid) is shown with the stations of the server's data.
        assertEquals(2, tabs.getSelectedTabPosition());
        // Only the first three stations are compared, so the page may show more.
        assertEquals(Arrays.asList("Радио Рассвет", "Ретро Волна", "Рок Станция"), stations.subList(0, 3));
    }

    @Test
    public void defaultCategoryStaysShownWhenTheCategoriesArriveInSteps() {
        // The launcher first finds the default category alone, then the server's whole list.
        ContentValues popular = new ContentValues();
        // The seeded row carries POPULAR_ID with IS_DEFAULT set, so before launch the launcher
        // finds a default category and nothing else.
        popular.put(RadioDataContract.Category._ID, RadioDataContract.Category.POPULAR_ID);
        popular.put(RadioDataContract.Category.TITLE, "Популярные");
        popular.put(RadioDataContract.Category.IS_DEFAULT, 1);
        popular.put(RadioDataContract.Category.TYPE, RadioDataContract.Category.TYPE_CATEGORY);
        popular.put(RadioDataContract.Category.VIEW_TYPE, RadioDataContract.Category.VIEW_TYPE_GRID);
        popular.put(RadioDataContract.Category.TOTAL_COUNT, 0);
        // The row is inserted through the app's own resolver, which works because HostRunner
        // installs the content providers before the application starts.
        RuntimeEnvironment.getApplication().getContentResolver().insert(RadioDataContract.Category.CONTENT_URI, popular);
        MainActivity activity = AppHost.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Waiting for six tabs means the server's full list has replaced the single seeded
        // category.
        AppHost.idleUntil(() -> tabs.getTabCount() == 6);
        // The selection is still at 2 after the other tabs were added around the default category.
        assertEquals(2, tabs.getSelectedTabPosition());
    }
}
