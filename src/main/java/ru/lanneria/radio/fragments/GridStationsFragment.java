/*
 * Grid of a category's stations. The adapter reads rows straight from the loader's cursor and
 * loads logos through Picasso, tagged with the activity so the base class can pause them while
 * flinging. It also marks favourite stations and the station now playing. Item taps go through a
 * ViewHolder listener back to the fragment, which starts playback with this fragment's category
 * and calls PlayerActivity.startIfNeeded. The adapter keeps a map from station id to bound
 * position, so a change of playing station refreshes only the affected cells.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

import ru.lanneria.radio.R;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.utility.StationLogoTransformation;

public class GridStationsFragment extends BaseStationsFragment {

    private Adapter adapter;
    private final Adapter.ViewHolder.Listener listListener = new Adapter.ViewHolder.Listener() {

        @Override
        public void onItemClicked(int position) {
            // Ignores taps whose stored position no longer fits the current cursor, for example
            // after the data shrank.
            if (adapter.checkItemPosition(position)) {
                Station station = adapter.getItem(position);
                playStation(station, categoryId);
                PlayerActivity.startIfNeeded(getActivity());
            }

        }
    };

    @Override
    protected void onInitializeRecyclerView(RecyclerView recyclerView, Bundle savedInstanceState) {
        // Portrait uses three columns; landscape scales by the aspect ratio, so 1920x1080 gives
        // 1.78 * 3.5 = 6.2, truncated to 6.
        int columns = 3;
        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if (size.x > size.y) {
            columns = (int) (((double) size.x / size.y) * 3.5);
        }
        // The resource holds half the horizontal margin, so each logo is the column width minus
        // two half-margins: at 1080 px and 3 columns, 360 - 2 * half.
        int imageSize = getResources().getDimensionPixelSize(R.dimen.grid_station_logo_margin_horizontal_half);
        imageSize = size.x / columns - 2 * imageSize;
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        adapter = new Adapter(getActivity(), getLayoutInflater(savedInstanceState), listListener, imageSize);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onPlayingStationIdChanged(long id) {
        if (adapter != null) {
            adapter.changePlayingId(id);
        }
    }

    @Override
    protected void onStationsLoaded(Cursor cursor) {
        adapter.changeCursor(cursor);
    }

    @Override
    protected void reloadStations(int categoryId) {
        if (getRadioAPIClient() != null) {
            getRadioAPIClient().reloadStationsList(categoryId);
        }
    }

    static class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        /**
         * Maps a station aid to the adapter position where it was last bound. It is filled in
         * onBindViewHolder and cleared on a cursor change, so only stations bound since then can
         * be refreshed by id.
         */
        private final HashMap<Long, Integer> idsPositions = new HashMap<>();
        private final LayoutInflater inflater;
        private final Context context;
        private final Picasso picasso;
        private final ViewHolder.Listener listener;
        private final int imageSize;
        private Cursor cursor;
        /**
         * Starts at 0 and is compared with each station's aid to decide whether to show the
         * playing border.
         */
        private long playingStationId;

        public Adapter(Context context, LayoutInflater inflater, @NonNull ViewHolder.Listener itemClickListener, int imageSize) {
            super();
            // Stable ids come from the cursor's _id column through getItemId.
            setHasStableIds(true);
            this.inflater = inflater;
            this.context = context;
            picasso = Picasso.get();
            listener = itemClickListener;
            this.imageSize = imageSize;
        }

        public void changeCursor(Cursor cursor) {
            // Passing the same cursor again does nothing; a new cursor closes the previous one and
            // forgets the old positions.
            if (this.cursor != cursor) {
                if (this.cursor != null)
                    this.cursor.close();
                this.cursor = cursor;
                idsPositions.clear();
                notifyDataSetChanged();
            }
        }

        public void changePlayingId(long playingStationId) {
            long oldId = this.playingStationId;
            this.playingStationId = playingStationId;
            // Redraws both the old and the new playing cell, but only if each was bound since the
            // last cursor change; any other cell picks up the new id when it is next bound.
            if (idsPositions.containsKey(oldId)) {
                notifyItemChanged(idsPositions.get(oldId));
            }
            if (idsPositions.containsKey(playingStationId)) {
                notifyItemChanged(idsPositions.get(playingStationId));
            }
        }

        public boolean checkItemPosition(int position) {
            // Returns false when the position is outside 0 to count - 1, which lets callers reject
            // stale positions.
            return cursor.moveToPosition(position);
        }

        public Station getItem(int position) {
            // Moves the shared cursor, so afterwards the cursor sits wherever the last caller
            // asked.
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
        public void onBindViewHolder(ViewHolder holder, int position) {
            Station station = getItem(position);
            // Remembered for clicks, since the ViewHolder reports this value instead of asking the
            // adapter.
            holder.position = position;

            holder.title.setText(station.title);
            holder.genres.setText(station.genres);

            if (!TextUtils.isEmpty(station.coverLink)) {
                // Resizes down only, to the computed square, then crops and masks; the context tag
                // lets the scroll listener pause these loads.
                picasso.load(station.coverLink)
                        .error(R.drawable.ic_station_logo_default)
                        .placeholder(R.drawable.ic_station_logo_default)
                        .resize(imageSize, imageSize)
                        .onlyScaleDown()
                        .centerCrop()
                        .transform(StationLogoTransformation.getInstance(context.getResources(), R.drawable.bg_stations_grid_mask))
                        .tag(context)
                        .into(holder.logo);
            } else {
                holder.logo.setImageResource(R.drawable.ic_station_logo_default);
            }

            if (station.isFavorite)
                holder.title.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_stations_in_favorite, 0, 0, 0);
            else
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            if (playingStationId == station.aid)
                holder.playNowBorder.setVisibility(View.VISIBLE);
            else
                holder.playNowBorder.setVisibility(View.GONE);

            // Records where this station is shown, so changePlayingId can notify just this cell.
            idsPositions.put(station.aid, position);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.grid_item_station, parent, false);

            return new ViewHolder(view, listener);
        }

        static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final Listener listener;
            final TextView title;
            final ImageView logo;
            final TextView genres;
            final View playNowBorder;
            /**
             * Set on each bind; a click reports the position from the latest bind.
             */
            int position;

            public ViewHolder(View itemView, Listener listener) {
                super(itemView);
                this.listener = listener;
                title = (TextView) itemView.findViewById(R.id.radio_title);
                logo = (ImageView) itemView.findViewById(R.id.station_logo);
                genres = (TextView) itemView.findViewById(R.id.station_genres);
                playNowBorder = itemView.findViewById(R.id.station_playing_border);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                listener.onItemClicked(position);
            }

            interface Listener {
                void onItemClicked(int position);
            }
        }
    }
}
