/*
 * Launches the main activity and uses the application's RadioAPIClient to read countries and
 * regions, then to change the region. changeRegions writes the country code and region id to
 * RadioPreferences. The launcher's tabs and station pages reload later, so those checks wait with
 * AppHost.idleUntil and read the current page's titles through stations().
 */
package ru.lanneria.radio.network.apiclient;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.RadioPreferences;
import ru.lanneria.radio.activities.MainActivity;

/** Countries and regions from the server; a changed region reloads the launcher's tabs and stations. */
@RunWith(HostRunner.class)
public class RegionsTest {

    @Test
    public void changedRegionReloadsTheCategoriesAndStationsTheLauncherShows() {
        MainActivity activity = AppHost.launch();
        RadioAPIClient client = RadioApplication.radioAPIClient;
        assertEquals("RU Россия, KZ Казахстан", names(client::getCountries));
        assertEquals("77 Москва, 78 Санкт-Петербург", names(l -> client.getRegions("RU", l)));
        assertEquals("75 Алматы", names(l -> client.getRegions("KZ", l)));

        // Recommended stations exist only in region 77.
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Tab 3 is selected before the change, so its page is the one whose titles are read once
        // region 77 is set.
        tabs.getTabAt(3).select();
        client.changeRegions("RU", "77");
        // These asserts run right after changeRegions with no wait, so the preferences must
        // already hold the new values when it returns.
        assertEquals("RU", RadioPreferences.getCountryCode(activity));
        assertEquals("77", RadioPreferences.getRegionId(activity));
        AppHost.idleUntil(() -> stations(activity).equals(Arrays.asList("Электро Пульс")));

        // Kazakhstan has its own categories and stations.
        client.changeRegions("KZ", "75");
        // The tab count stays at six, but the tab at index 4 gets a new title, which shows the
        // categories were reloaded for the new region.
        AppHost.idleUntil(() -> tabs.getTabCount() == 6 && "Хиты Казахстана".equals(tabs.getTabAt(4).getText()));
        tabs.getTabAt(2).select();
        AppHost.idleUntil(() -> stations(activity).equals(Arrays.asList("Степь FM", "Алатау Джаз", "Каспий Рок")));
    }

    /** Station titles on the shown page: a grid's or a list's. */
    private static List<String> stations(MainActivity activity) {
        // A page may be null while the pager rebuilds. In that case an empty list comes back and
        // the surrounding wait simply checks again.
        Fragment page = AppHost.currentPage(activity);
        List<String> titles = new ArrayList<>();
        if (page != null) {
            titles.addAll(AppHost.texts(page.getView(), R.id.radio_title));
            titles.addAll(AppHost.texts(page.getView(), R.id.station_title));
        }
        return titles;
    }

    /**
     * Turns a callback-style call into a value. The listener stores the "id name" pairs joined by
     * ", " in an AtomicReference, and the main looper is idled until that value is set.
     */
    private static String names(Consumer<RadioAPIClient.RegionsListener> call) {
        AtomicReference<String> names = new AtomicReference<>();
        call.accept(regions -> names.set(regions.stream().map(r -> r.id + " " + r.name).collect(Collectors.joining(", "))));
        AppHost.idleUntil(() -> names.get() != null);
        return names.get();
    }
}
