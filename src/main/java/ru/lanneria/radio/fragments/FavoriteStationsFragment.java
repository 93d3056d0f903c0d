/*
 * List of the user's favourite stations; paging and reload go to the favourites endpoints and
 * ignore the category id.
 */
package ru.lanneria.radio.fragments;

public class FavoriteStationsFragment extends ListStationsFragment {

    @Override
    protected void loadStations(int categoryId, int offset) {
        if (getRadioAPIClient() != null) {
            getRadioAPIClient().loadFavorites(offset);
        }
    }

    @Override
    protected void reloadStations(int categoryId) {
        if (getRadioAPIClient() != null) {
            getRadioAPIClient().reloadFavorites();
        }
    }
}
