/*
 * Lists stations that match a text query, reusing the base station list with the search category
 * id and a search-specific empty-state layout. Requests go to the API client's search with the
 * current text: the first page without an offset, later pages with one. The text is kept across
 * recreation through saved state.
 */
package ru.lanneria.radio.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import ru.lanneria.radio.R;
import ru.lanneria.radio.data.RadioDataContract;

public class SearchStationsFragment extends ListStationsFragment {
    private static final String SEARCH_TEXT = "searchText";

    private String searchText;
    private boolean hasPendingRequest = false;

    public static SearchStationsFragment instantiate() {
        Bundle bundle = new Bundle();
        bundle.putInt(CATEGORY_ID, RadioDataContract.Category.SEARCH_ID);
        bundle.putInt(EMPTY_LIST_LAYOUT_RES, R.layout.layout_search_empty);

        SearchStationsFragment fragment = new SearchStationsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void loadStations(int categoryId, int offset) {
        getRadioAPIClient().search(searchText, offset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the text so reloads after recreation repeat the same query.
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SEARCH_TEXT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SEARCH_TEXT, searchText);
    }

    @Override
    protected void reloadStations(int categoryId) {
        getRadioAPIClient().search(searchText);
        hasPendingRequest = false;
    }

    public void search(@NonNull String searchText) {
        // Repeating the current text sends nothing; the text starts as null, so the first call
        // always counts as a change.
        if (!TextUtils.equals(this.searchText, searchText)) {
            this.searchText = searchText;

            // Until the API client is available the request is only marked as pending.
            if (getRadioAPIClient() != null) {
                getRadioAPIClient().search(searchText);
                hasPendingRequest = false;
            } else {
                hasPendingRequest = true;
            }
        }
    }
}
