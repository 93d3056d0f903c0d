/*
 * Loads categories from the content provider through a CursorLoader and turns each row into a
 * ViewPager page, with tabs from a TabLayout. onLoadFinished runs on each delivered cursor: it
 * rebuilds the category list, hands it to CategoriesAdapter, and jumps to the default category
 * only while defaultShown is false. defaultShown survives recreation through the saved state, so a
 * rotated screen stays on the user's page. The player panel is added only on a fresh start.
 */
package ru.lanneria.radio.activities;

import android.database.Cursor;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.R;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.fragments.BaseStationsFragment;
import ru.lanneria.radio.fragments.PlayerBottomPanelFragment;
import ru.lanneria.radio.fragments.SearchFragment;
import ru.lanneria.radio.models.Category;
import ru.lanneria.radio.newarch.ui.LikedTracksFragment;

/**
 * The launcher: one tab per category of type 1, in order_number order, and the player panel
 * below. It opens on the default category once that has arrived.
 */
public class MainActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * initLoader with this id reconnects a recreated activity to the existing loader instead of
     * starting a new one.
     */
    private static final int CATEGORIES_LOADER_ID = 0x01;
    private static final String DEFAULT_SHOWN_STATE = "defaultShown";

    private ViewPager pager;
    private CategoriesAdapter adapter;
    private boolean defaultShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adapter = new CategoriesAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.player_panel_container, new PlayerBottomPanelFragment())
                    .commit();
        } else {
            // Restored so that a reload after rotation does not jump back to the default page.
            defaultShown = savedInstanceState.getBoolean(DEFAULT_SHOWN_STATE);
        }

        // After recreation, initLoader delivers the last cursor again to onLoadFinished.
        LoaderManager.getInstance(this).initLoader(CATEGORIES_LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(DEFAULT_SHOWN_STATE, defaultShown);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The provider sorts categories by order_number when no order is given.
        String selection = RadioDataContract.Category.TYPE + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(RadioDataContract.Category.TYPE_CATEGORY)};
        return new CursorLoader(this, RadioDataContract.Category.CONTENT_URI, null, selection, selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        List<Category> categories = new ArrayList<>();
        int defaultPosition = -1;
        if (cursor.moveToFirst()) {
            do {
                Category category = new Category(cursor);
                // The first row marked default wins. Example: rows A, B(default) and C(default)
                // give position 1.
                if (category.isDefault && defaultPosition < 0) {
                    defaultPosition = categories.size();
                }
                categories.add(category);
            } while (cursor.moveToNext());
        }
        adapter.setCategories(categories);

        // Categories arrive row by row on the first start, so the default one is looked for until
        // it is there; afterwards the pager keeps the user's page. Rebuilt pages start again at
        // the first one, so the default is looked for again.
        if (adapter.pagesChanged) {
            defaultShown = false;
        }
        if (!defaultShown && defaultPosition >= 0) {
            defaultShown = true;
            pager.setCurrentItem(defaultPosition, false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Pages are rebuilt only when the categories or their order change; a reload of the same
     * categories only refreshes the tab titles.
     */
    private static class CategoriesAdapter extends FragmentStatePagerAdapter {

        private List<Category> categories = new ArrayList<>();
        private boolean pagesChanged;

        CategoriesAdapter(FragmentManager fm) {
            // Only the visible page reaches the resumed state; neighbouring pages stay started.
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        void setCategories(List<Category> newCategories) {
            // Pages change when the count differs or any id at the same position differs. Example:
            // ids [3,5,7] followed by [3,7,5] rebuilds the pages, while [3,5,7] again keeps them.
            pagesChanged = newCategories.size() != categories.size();
            for (int i = 0; !pagesChanged && i < newCategories.size(); i++) {
                pagesChanged = newCategories.get(i).id != categories.get(i).id;
            }
            // Skipped on the first load, when there are no pages or saved states to drop.
            if (pagesChanged && !categories.isEmpty()) {
                // Saved page states are kept by position: the old pages are removed and their
                // states dropped first, so that no page takes over another category's state.
                categories = new ArrayList<>();
                notifyDataSetChanged();
                restoreState(new Bundle(), null);
            }
            categories = newCategories;
            // With pagesChanged false, this only makes the tabs reread getPageTitle.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Fragment getItem(int position) {
            Category category = categories.get(position);
            // Checked before viewType, so the liked-tracks category gets its own page whatever its
            // view type.
            if (category.id == RadioDataContract.Category.LIKED_TRACKS_ID) {
                return new LikedTracksFragment();
            }
            // Other categories of the custom view type get the search page; all the rest get a
            // station list built from the category.
            if (category.viewType == Category.VIEW_TYPE_CUSTOM) {
                return new SearchFragment();
            }
            return BaseStationsFragment.instantiate(category);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy every current page and ask getItem again.
            // POSITION_UNCHANGED keeps the existing fragments.
            return pagesChanged ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categories.get(position).title;
        }
    }
}
