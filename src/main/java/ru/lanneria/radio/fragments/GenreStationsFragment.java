/*
 * List of the stations in a genre, using the genre endpoints for paging and reload. Its own
 * instantiate sets only the category id, so no empty-list layout is added.
 */
package ru.lanneria.radio.fragments;

import android.os.Bundle;

import ru.lanneria.radio.models.Category;

public class GenreStationsFragment extends ListStationsFragment {

    public static GenreStationsFragment instantiate(Category category) {
        Bundle args = new Bundle();
        args.putInt(CATEGORY_ID, category.id);
        GenreStationsFragment fragment = new GenreStationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadStations(int categoryId, int offset) {
        getRadioAPIClient().loadGenreStationsList(categoryId, offset);
    }

    @Override
    protected void reloadStations(int categoryId) {
        getRadioAPIClient().reloadGenreStationsList(categoryId);
    }
}
