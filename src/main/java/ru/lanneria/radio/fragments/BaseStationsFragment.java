/*
 * Shared logic for screens that list the stations of one category, read through two CursorLoaders:
 * one for the category row and one for its stations. The station cursor goes to the subclass
 * adapter, toggles an optional empty view and hides the progress bar. The category row decides
 * whether infinite scrolling stays active and whether the data is old enough to reload. Paging and
 * refresh go to the API client through loadStations and the abstract reloadStations, and the
 * results come back through the loaders. Playing-station changes from BaseFragment reach
 * subclasses as onPlayingStationIdChanged.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.Picasso;

import ru.lanneria.radio.R;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Category;
import ru.lanneria.radio.models.StationsBatch;

public abstract class BaseStationsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Argument key for an optional layout shown inside the empty view; instantiate sets it only
     * for the my-stations and recommended categories.
     */
    static final String EMPTY_LIST_LAYOUT_RES = "emptyList";
    static final String CATEGORY_ID = "categoryId";

    private static final String TAG = BaseStationsFragment.class.getSimpleName();
    private static final int CATEGORY_LOADER_ID = 1;
    private static final int STATIONS_LOADER_ID = 2;
    /**
     * Paging starts once this many items or fewer remain below the last visible row.
     */
    private static final int LIST_ITEMS_LEFT_TO_LOAD = 10;

    private FrameLayout emptyView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Row count of the last stations cursor; compared with the category's total to decide whether
     * more pages exist.
     */
    private int loadedCount = 0;
    int categoryId;
    /**
     * Paging trigger that removes itself the first time it fires, so one scroll burst sends at
     * most one request; onLoadFinished adds it back while loadedCount is below the category total.
     */
    private final RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int visibleItemCount = layoutManager.getChildCount();
            int totalItemCount = layoutManager.getItemCount();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // Counts the items left after the visible range: with 50 items, first visible 35 and 6
            // visible, 50 - 41 = 9, which is at most 10, so the next page is requested.
            if (totalItemCount - (firstVisibleItem + visibleItemCount) <= LIST_ITEMS_LEFT_TO_LOAD) {
                Log.d(TAG, "paging");
                Log.d(TAG, "totalItemCount=" + totalItemCount);
                Log.d(TAG, "firstVisibleItem=" + firstVisibleItem);
                Log.d(TAG, "visibleItemCount=" + visibleItemCount);
                recyclerView.removeOnScrollListener(recyclerViewOnScrollListener);
                // Lists shorter than one batch have no further pages to fetch; the offset passed
                // is the current item count, so a 50-row list asks for rows from offset 50.
                if (totalItemCount >= StationsBatch.DEFAULT_BATCH_SIZE) {
                    loadStations(categoryId, totalItemCount);
                }
            }
        }
    };

    /**
     * Picks the concrete subclass from the category. A TYPE_CATEGORY category goes by its view
     * type: grid, or list, where the my-stations list gets FavoriteStationsFragment. Any other
     * type gets GenreStationsFragment, and an unknown view type throws IllegalArgumentException.
     */
    public static BaseStationsFragment instantiate(Category category) {
        Bundle args = new Bundle();
        args.putInt(CATEGORY_ID, category.id);
        if (category.id == RadioDataContract.Category.MY_STATIONS_ID) {
            args.putInt(EMPTY_LIST_LAYOUT_RES, R.layout.layout_my_stations_empty);
        } else if (category.id == RadioDataContract.Category.RECOMMENDED_ID) {
            args.putInt(EMPTY_LIST_LAYOUT_RES, R.layout.layout_recommended_empty);
        }

        BaseStationsFragment instance;
        if (category.type == Category.TYPE_CATEGORY) {
            switch (category.viewType) {
                case Category.VIEW_TYPE_GRID:
                    instance = new GridStationsFragment();
                    break;
                case Category.VIEW_TYPE_LIST:
                    if (category.id == RadioDataContract.Category.MY_STATIONS_ID)
                        instance = new FavoriteStationsFragment();
                    else
                        instance = new ListStationsFragment();
                    break;
                default:
                    throw new IllegalArgumentException();
            }

        } else {
            instance = new GenreStationsFragment();
        }

        instance.setArguments(args);

        return instance;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Default paging call, which subclasses replace with their own endpoint; it does nothing when
     * no API client exists.
     */
    void loadStations(int categoryId, int offset) {
        if (getRadioAPIClient() != null) {
            getRadioAPIClient().loadStationsList(categoryId, offset);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding CATEGORY_ID, as instantiate sets them.
        categoryId = getArguments().getInt(CATEGORY_ID);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Stays null for an unknown loader id; only the two ids above are ever requested here.
        CursorLoader loader = null;
        Uri uri;

        switch (id) {
            case CATEGORY_LOADER_ID:
                uri = RadioDataContract.Category.getCategoryByIdUri(categoryId);
                loader = new CursorLoader(getActivity(), uri, null, null, null, null);
                break;
            case STATIONS_LOADER_ID:
                uri = RadioDataContract.Station.getStationsByCategoryUri(categoryId);
                loader = new CursorLoader(getActivity(), uri, null, null, null, null);
                break;
        }

        return loader;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stations, container, false);
    }

    @Override
    public void onDestroyView() {
        // Views are dropped so the fragment keeps no reference to them once its view is gone.
        recyclerView = null;
        emptyView = null;
        refreshLayout = null;
        super.onDestroyView();
    }

    protected abstract void onInitializeRecyclerView(RecyclerView recyclerView, Bundle savedInstanceState);

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished");
        switch (loader.getId()) {
            case CATEGORY_LOADER_ID:
                if (data.moveToFirst()) {
                    Category category = new Category(data);
                    // Removing before adding means repeated category loads never register the
                    // paging listener twice.
                    if (loadedCount < category.totalCount) {
                        recyclerView.removeOnScrollListener(recyclerViewOnScrollListener);
                        recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                    }
                    // reload stations older than 30 minutes
                    if (System.currentTimeMillis() - category.lastReloaded > 1800000L) {
                        reloadStations(categoryId);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case STATIONS_LOADER_ID:
                // Stored so the next category load can compare it with the category total.
                loadedCount = data.getCount();
                onStationsLoaded(data);
                // Null whenever no empty-list layout was given, so those screens never show an
                // empty state.
                if (emptyView != null)
                    if (data.getCount() == 0)
                        emptyView.setVisibility(View.VISIBLE);
                    else
                        emptyView.setVisibility(View.GONE);

                // The spinner is hidden 200 ms after the data arrives rather than at once.
                progressBar.postDelayed(() -> progressBar.setVisibility(View.GONE), 200);
                break;
        }
        // Runs for both loaders, so a pull-to-refresh spinner stops at whichever result arrives
        // first.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    protected abstract void onPlayingStationIdChanged(long id);

    @Override
    public void onRefresh() {
        reloadStations(categoryId);
    }

    @Override
    protected void onStationChanged(int categoryId, long stationId) {
        // Only the station id reaches subclasses; super is not called, so the ids stored by
        // BaseFragment are not updated here.
        onPlayingStationIdChanged(stationId);
    }

    protected abstract void onStationsLoaded(Cursor cursor);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emptyView = (FrameLayout) view.findViewById(R.id.empty_list_view);
        // Without an empty-layout argument the field is cleared, which onLoadFinished reads as "no
        // empty state".
        if (emptyView != null && getArguments().containsKey(EMPTY_LIST_LAYOUT_RES)) {
            getLayoutInflater(savedInstanceState).inflate(getArguments().getInt(EMPTY_LIST_LAYOUT_RES), emptyView, true);
        } else {
            emptyView = null;
        }
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.stations_recycler_view);
        // Pauses Picasso requests tagged with the activity during fast scrolls.
        recyclerView.addOnScrollListener(new PicassoScrollListener(getActivity()));
        // The subclass sets up its adapter before the loaders start, because onLoadFinished hands
        // cursors to it and uses recyclerView.
        onInitializeRecyclerView(recyclerView, savedInstanceState);
        getLoaderManager().initLoader(CATEGORY_LOADER_ID, Bundle.EMPTY, this);
        getLoaderManager().initLoader(STATIONS_LOADER_ID, Bundle.EMPTY, this);
    }

    protected abstract void reloadStations(int categoryId);

    /**
     * Pauses and resumes Picasso requests tagged with the given context, based on scroll speed.
     */
    private static class PicassoScrollListener extends RecyclerView.OnScrollListener {

        private static final int PAUSE_SENSITIVITY = 120;
        private final Context context;
        private final Picasso picasso = Picasso.get();

        public PicassoScrollListener(Context context) {
            this.context = context;
        }

        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                picasso.resumeTag(context);
            }
        }

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            // A vertical move of more than 120 pixels in one scroll event counts as fast; slower
            // moves or the idle state resume loading.
            if (Math.abs(dy) > PAUSE_SENSITIVITY) {
                picasso.pauseTag(context);
            } else {
                picasso.resumeTag(context);
            }
        }
    }

}
