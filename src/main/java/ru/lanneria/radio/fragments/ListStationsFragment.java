/*
 * Shows a category's stations as a vertical list, one row per row of a cursor, and turns row
 * clicks into play, add-favorite and remove-favorite requests. The base fragment drives it: it
 * sets up the list, delivers each loaded cursor, and reports the playing station id. The inner
 * adapter owns the cursor and records the position where each station id was last bound. That
 * record lets it redraw only the rows whose "now playing" border has to change. Rows report only
 * their bound position, and the fragment's listener turns that position back into a station
 * through the adapter.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.utility.StationLogoTransformation;

public class ListStationsFragment extends BaseStationsFragment {

    private Adapter adapter;
    /**
     * Every callback checks the position against the current item count before reading from the
     * cursor, so a position kept by a row can't move the cursor past its last row.
     */
    private final Adapter.ViewHolder.Listener listListener = new Adapter.ViewHolder.Listener() {
        @Override
        public void onItemClicked(int position) {
            if (position < adapter.getItemCount()) {
                Station station = adapter.getItem(position);
                // Plays the station within the fragment's current category, then opens the player
                // screen through startIfNeeded.
                playStation(station, categoryId);
                PlayerActivity.startIfNeeded(getActivity());
            }
        }

        @Override
        public void onAddFavoriteClicked(int position) {
            // The same stale position as in onItemClicked is ignored here too.
            if (position < adapter.getItemCount()) {
                Station station = adapter.getItem(position);
                getRadioAPIClient().addFavoriteStation(station);
            }
        }

        @Override
        public void onRemoveFavoriteClicked(int position) {
            if (position < adapter.getItemCount()) {
                Station station = adapter.getItem(position);
                getRadioAPIClient().removeFavoriteStation(station);
            }
        }
    };

    @Override
    protected void onInitializeRecyclerView(RecyclerView recyclerView, Bundle savedInstanceState) {
        // Vertical and not reversed, so the first cursor row appears at the top.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL,
                false);


        adapter = new Adapter(getActivity(), getLayoutInflater(savedInstanceState), listListener);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPlayingStationIdChanged(long newId) {
        // This callback can arrive before onInitializeRecyclerView has created the adapter, so a
        // null adapter is skipped.
        if (adapter != null) {
            adapter.changePlayingId(newId);
        }
    }

    @Override
    protected void onStationsLoaded(Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    protected void reloadStations(int categoryId) {
        // The API client may be null, and then no reload is requested.
        if(getRadioAPIClient() != null) {
            getRadioAPIClient().reloadStationsList(categoryId);
        }
    }

    /**
     * Binds cursor rows to station rows and tracks the playing station id so that row can show its
     * border.
     */
    private static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        private final LayoutInflater inflater;
        private final ViewHolder.Listener listener;

        /**
         * The size of the border bitmap, used as the target size for every station logo.
         */
        private final int borderWidth;
        private final int borderHeight;

        private final Context context;

        private final Picasso picasso;

        private Cursor cursor;

        private long playingStationId;

        /**
         * Maps a station id to the position it was last bound at, so changePlayingId can find the
         * rows to redraw without scanning the cursor.
         */
        private final HashMap<Long, Integer> idsPositions = new HashMap<>();

        public Adapter(Context context, LayoutInflater inflater, ViewHolder.Listener listener) {
            // Stable ids come from the "_id" column in getItemId.
            setHasStableIds(true);

            this.inflater = inflater;
            this.context = context;
            this.listener = listener;

            this.picasso = Picasso.get();

            Bitmap bitmap = ((BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.bg_stations_list_border)).getBitmap();
            borderWidth = bitmap.getWidth();
            borderHeight = bitmap.getHeight();
        }

        /**
         * The same cursor passed twice does nothing. Otherwise the new cursor is installed before
         * the old one is closed, and the id-position map is cleared because its positions belong
         * to the old rows.
         */
        public void changeCursor(Cursor newCursor) {
            if (cursor != newCursor) {
                final Cursor oldCursor = cursor;

                cursor = newCursor;
                idsPositions.clear();

                if (oldCursor != null) {
                    oldCursor.close();
                }

                notifyDataSetChanged();
            }
        }

        /**
         * Redraws just the old and the new playing rows, and only if they have been bound since
         * the last cursor change. For example, old id 7 at position 2 and new id 9 at position 5
         * rebind rows 2 and 5. A row not yet in the map picks up its border when it is bound,
         * because onBindViewHolder compares against playingStationId.
         */
        public void changePlayingId(final long id) {
            final long oldId = playingStationId;
            playingStationId = id;

            if (idsPositions.containsKey(oldId)) {
                notifyItemChanged(idsPositions.get(oldId));
            }
            if (idsPositions.containsKey(id)) {
                notifyItemChanged(idsPositions.get(id));
            }
        }

        /**
         * Moves the one shared cursor, so each call repositions it, and a Station is read from
         * that row.
         */
        public Station getItem(int position) {
            cursor.moveToPosition(position);
            return new Station(cursor);
        }

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }

        @Override
        public long getItemId(int position) {
            cursor.moveToPosition(position);
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }

        @Override
        public void onBindViewHolder(Adapter.ViewHolder holder, int position) {
            // Stored so that clicks on this holder report the position it was last bound to.
            holder.position = position;

            Station station = getItem(position);

            holder.stationTitle.setText(station.title);

            holder.stationGenres.setText(station.genres);
            if (TextUtils.isEmpty(station.genres)) {
                holder.stationGenres.setVisibility(View.GONE);
            } else {
                holder.stationGenres.setVisibility(View.VISIBLE);
            }

            // Logos are shrunk to the border size but never enlarged, center-cropped, and masked.
            // The default logo shows while loading, on error, and when there is no cover link.
            if (!TextUtils.isEmpty(station.coverLink)) {
                picasso.load(station.coverLink)
                        .error(R.drawable.ic_station_logo_default)
                        .placeholder(R.drawable.ic_station_logo_default)
                        .resize(borderWidth, borderHeight)
                        .onlyScaleDown()
                        .centerCrop()
                        .transform(StationLogoTransformation.getInstance(context.getResources(), R.drawable.bg_stations_list_mask))
                        .tag(context)
                        .into(holder.stationLogo);
            } else {
                holder.stationLogo.setImageResource(R.drawable.ic_station_logo_default);
            }

            holder.favoriteCheckBox.setChecked(station.isFavorite);

            if (playingStationId == station.aid) {
                holder.nowPlayingBorder.setVisibility(View.VISIBLE);
            } else {
                holder.nowPlayingBorder.setVisibility(View.GONE);
            }

            // Written on every bind, so the map follows recycled rows to their latest positions.
            idsPositions.put(station.aid, position);
        }

        @Override
        public Adapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View stationView = inflater.inflate(R.layout.list_item_station, parent, false);
            ViewHolder viewHolder = new ViewHolder(stationView, listener);
            return viewHolder;
        }

        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final Listener listener;

            final ImageView stationLogo;
            final TextView stationTitle;
            final TextView stationGenres;
            final CheckBox favoriteCheckBox;
            final View nowPlayingBorder;

            int position;

            public ViewHolder(View itemView, Listener listener) {
                super(itemView);

                this.listener = listener;

                itemView.setOnClickListener(this);

                stationLogo = (ImageView) itemView.findViewById(R.id.station_logo);
                stationTitle = (TextView) itemView.findViewById(R.id.station_title);
                stationGenres = (TextView) itemView.findViewById(R.id.station_genres);
                favoriteCheckBox = (CheckBox) itemView.findViewById(R.id.favorite_check_box);
                favoriteCheckBox.setOnClickListener(this);

                nowPlayingBorder = itemView.findViewById(R.id.station_playing_border);
            }

            @Override
            public void onClick(View view) {
                // A CheckBox has already toggled when its click listener runs, so isChecked gives
                // the new state: checked means add, unchecked means remove. A click anywhere else
                // on the row is an item click.
                if (view.getId() == R.id.favorite_check_box) {
                    if (favoriteCheckBox.isChecked()) {
                        listener.onAddFavoriteClicked(position);
                    } else {
                        listener.onRemoveFavoriteClicked(position);
                    }
                } else {
                    listener.onItemClicked(position);
                }
            }

            public static interface Listener {
                public void onItemClicked(int position);

                public void onAddFavoriteClicked(int position);

                public void onRemoveFavoriteClicked(int position);
            }
        }
    }
}
