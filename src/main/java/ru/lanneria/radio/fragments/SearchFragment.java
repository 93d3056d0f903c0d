/*
 * Runs the search screen: a list of genre and mood categories above a child frame that holds
 * results. Pressing search or enter sends the typed text to a SearchStationsFragment in that
 * frame, reusing one that is already there; tapping a category puts a new GenreStationsFragment in
 * the frame instead. The close button clears the text, removes the child and brings the category
 * list back. Categories come from a cursor loader into GenresAdapter, which closes each cursor it
 * replaces.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.lanneria.radio.R;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Category;

public class SearchFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnKeyListener, View.OnClickListener {
    private GenresAdapter genresAdapter;

    private View headerView, resultsView;
    private RecyclerView recyclerView;
    private EditText searchEditText;
    private ImageButton closeSearchBtn;

    /**
     * Routes a tapped category row to the category search.
     */
    private final GenresAdapter.Listener genresListener = new GenresAdapter.Listener() {
        @Override
        public void onGenreClicked(@NonNull Category category) {
            search(category);
        }
    };

    /**
     * Changes only which views are visible, switching the screen to results mode; both searches
     * and view restoration share it.
     */
    private void search() {
        closeSearchBtn.setVisibility(View.VISIBLE);
        headerView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        resultsView.setVisibility(View.VISIBLE);
    }

    private void search(@NonNull String searchText) {
        search();
        searchEditText.setText(searchText);

        // A SearchStationsFragment already in the frame is reused with the new text; any other
        // child, such as a genre list, is removed first.
        Fragment f = getChildFragmentManager().findFragmentById(R.id.search_result_frame);
        if (f != null) {
            if (f instanceof SearchStationsFragment) {
                ((SearchStationsFragment) f).search(searchText);
                return;
            } else {
                getChildFragmentManager().beginTransaction().remove(f).commit();
            }
        }

        SearchStationsFragment fragment = SearchStationsFragment.instantiate();
        fragment.search(searchText);
        getChildFragmentManager().beginTransaction().replace(R.id.search_result_frame, fragment).commit();
    }

    /**
     * Each category tap always places a new genre fragment in the frame, with the category title
     * shown in the search box.
     */
    private void search(@NonNull Category category) {
        search();
        searchEditText.setText(category.title);
        GenreStationsFragment fragment = GenreStationsFragment.instantiate(category);
        getChildFragmentManager().beginTransaction().replace(R.id.search_result_frame, fragment).commit();
    }

    @Override
    public void onClick(View v) {
        // Returns to category mode and removes whatever results fragment the frame holds.
        if (v.getId() == R.id.search_close) {
            closeSearchBtn.setVisibility(View.GONE);
            searchEditText.setText("");
            headerView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            Fragment f = getChildFragmentManager().findFragmentById(R.id.search_result_frame);
            if (f != null) {
                getChildFragmentManager().beginTransaction().remove(f).commit();
            }
            resultsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter lives as long as the fragment, so its cursor outlasts view recreation and
        // onViewCreated attaches it to the new RecyclerView.
        genresAdapter = new GenresAdapter(getLayoutInflater(savedInstanceState), genresListener);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Limits the category table to the two types shown as genre and mood rows.
        String selection = "type = ? OR type = ?";
        String[] selectionArgs = new String[]{String.valueOf(RadioDataContract.Category.TYPE_GENRE), String.valueOf(RadioDataContract.Category.TYPE_MOOD)};
        return new CursorLoader(getActivity(), RadioDataContract.Category.CONTENT_URI, null, selection, selectionArgs, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onDestroyView() {
        // Drops view references once the view is gone, since the fragment itself may outlive it.
        recyclerView = null;
        headerView = null;
        resultsView = null;
        searchEditText = null;
        closeSearchBtn = null;
        super.onDestroyView();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Consumes both search and enter keys by returning true; every other key returns false and
        // is handled normally.
        if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
            // The key's press and release both come here; the search runs once, on release.
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
            search(searchEditText.getText().toString());
            // Hide the keyboard
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager inputManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor, so no old cursor stays open.
        genresAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        genresAdapter.changeCursor(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        headerView = view.findViewById(R.id.search_title);
        resultsView = view.findViewById(R.id.search_result_frame);
        searchEditText = view.findViewById(R.id.search_edit_text);
        searchEditText.setOnKeyListener(this);

        closeSearchBtn = view.findViewById(R.id.search_close);
        closeSearchBtn.setVisibility(View.GONE);
        closeSearchBtn.setOnClickListener(this);

        recyclerView = view.findViewById(R.id.search_genres_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(genresAdapter);

        // After recreation a child already in the frame means results mode was active, so the
        // visibility is restored to match it.
        if (getChildFragmentManager().findFragmentById(R.id.search_result_frame) != null) {
            search();
        }
        // Loader id 0 is the only loader this fragment starts.
        getLoaderManager().initLoader(0, Bundle.EMPTY, this);
    }

    /**
     * Binds one TextView per category row from a cursor the adapter owns; the adapter view itself
     * is the click listener for every row.
     */
    private static class GenresAdapter extends RecyclerView.Adapter<GenresAdapter.ViewHolder> implements View.OnClickListener {
        private final LayoutInflater inflater;
        private final Listener listener;
        private Cursor cursor;

        public GenresAdapter(LayoutInflater inflater, Listener listener) {
            this.inflater = inflater;
            this.listener = listener;
        }

        /**
         * Passing the current cursor again does nothing; otherwise the old cursor is closed before
         * the new one, possibly null, is stored.
         */
        public void changeCursor(@Nullable Cursor cursor) {
            if (this.cursor != cursor) {
                if (this.cursor != null) {
                    this.cursor.close();
                }
                this.cursor = cursor;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return this.cursor == null ? 0 : this.cursor.getCount();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            cursor.moveToPosition(position);
            // Reads the "title" column; getColumnIndex returns -1 when that column is absent.
            String genre = cursor.getString(cursor.getColumnIndex("title"));
            holder.genre.setText(genre);
            // The bound position is kept in the tag so onClick can move the cursor back to that
            // row.
            holder.genre.setTag(position);
        }

        @Override
        public void onClick(View v) {
            // Unboxes the Integer tag set in onBindViewHolder.
            int position = (int) v.getTag();
            cursor.moveToPosition(position);

            Category category = new Category(cursor);
            listener.onGenreClicked(category);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ViewHolder vh = new ViewHolder(inflater.inflate(R.layout.list_item_search_item, parent, false));
            vh.genre.setOnClickListener(this);
            return vh;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView genre;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                // The row layout's root view must be a TextView for this cast to succeed.
                this.genre = (TextView) itemView;
            }
        }

        interface Listener {
            public void onGenreClicked(@NonNull Category category);
        }
    }
}
