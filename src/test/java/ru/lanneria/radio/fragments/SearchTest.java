/*
 * Drives the search tab of a launched main activity through its genre list, one genre's stations,
 * a text query and the close button, all answered by the host runner's server. The one test
 * depends on its order of steps. Views are filled asynchronously, so each step waits with
 * AppHost.idleUntil before it asserts. Every close must bring the genre list back, hide the
 * results and, after a text search, empty the field.
 */
package ru.lanneria.radio.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.MainActivity;

/** The search tab's genres and moods, a genre's stations, text search, close. */
@RunWith(HostRunner.class)
public class SearchTest {

    @Test
    public void searchTabListsGenresShowsAGenreAndTextResultsAndCloses() {
        MainActivity activity = AppHost.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Index 5 is the search tab among the launcher's tabs. Selecting it makes it the pager's
        // current page, which AppHost.currentPage then returns.
        tabs.getTabAt(5).select();
        View search = AppHost.currentPage(activity).getView();
        RecyclerView genres = search.findViewById(R.id.search_genres_recycler_view);
        // The rows arrive from the network later, so the test waits for six attached children.
        // rows() casts every child to a TextView, so all six must be bound before the assert.
        AppHost.idleUntil(() -> genres.getChildCount() == 6);
        assertEquals(Arrays.asList("Бодрое", "Спокойное", "Поп", "Рок", "Джаз", "Электроника"), rows(genres));

        // A genre shows its stations (the broken station 8 of Рок left out).
        genres.getChildAt(3).performClick();
        // The result frame is the same view for genre results and text results, so one reference
        // serves every later check.
        View results = search.findViewById(R.id.search_result_frame);
        AppHost.idleUntil(() -> AppHost.texts(results, R.id.station_title).equals(Arrays.asList("Рок Станция")));
        search.findViewById(R.id.search_close).performClick();
        assertTrue(genres.isShown() && !results.isShown());

        // Text and the keyboard's action key: a first page of matches, then none.
        EditText edit = search.findViewById(R.id.search_edit_text);
        edit.requestFocus();
        type(edit, "волна");
        RecyclerView[] found = new RecyclerView[1];
        // The stations list is inflated inside the frame only once a search runs. The lookup is
        // therefore retried inside the wait, and the list is kept in the one-element array for the
        // later assert. The first page of matches must report 63 items and show at least two
        // titles.
        AppHost.idleUntil(() -> (found[0] = results.findViewById(R.id.stations_recycler_view)) != null
                && found[0].getAdapter().getItemCount() == 63 && AppHost.texts(results, R.id.station_title).size() > 1);
        assertEquals(Arrays.asList("Ретро Волна", "Волна 1"), AppHost.texts(results, R.id.station_title).subList(0, 2));
        type(edit, "зюзюзю");
        AppHost.idleUntil(() -> BrowseTest.shows(results, activity.getString(R.string.search_empty)));
        // The same adapter found for the first query now holds zero items, so the empty result
        // replaced the earlier page in place.
        assertEquals(0, found[0].getAdapter().getItemCount());

        search.findViewById(R.id.search_close).performClick();
        assertTrue(genres.isShown() && !results.isShown() && edit.getText().length() == 0);
    }

    /** Types the text and presses the action key the field offers to the keyboard. */
    private static void type(EditText edit, String text) {
        edit.setText(text);
        EditorInfo info = new EditorInfo();
        // onCreateInputConnection fills the EditorInfo with the field's imeOptions. Masking with
        // IME_MASK_ACTION keeps only the action id, which onEditorAction then fires as the
        // keyboard's action key would.
        edit.onCreateInputConnection(info);
        edit.onEditorAction(info.imeOptions & EditorInfo.IME_MASK_ACTION);
    }

    /**
     * Reads only attached children, so it sees every genre only while all rows are laid out on
     * screen.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return texts;
    }
}
