/*
 * Shows the cover image of one radio station and reports a color scheme taken from that image to
 * the hosting activity. The station arrives as a parcelable argument, and a cursor loader can
 * later replace it with a fresh row from the station table, which reloads the cover. Covers are
 * fetched by Picasso into one held Target, while playback metadata carrying artwork for the
 * station now playing cross-fades that art over the current cover. Each image that is shown goes
 * to ColorUtility, whose callback updates the shared colorScheme field and notifies the Listener.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ru.lanneria.radio.R;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.utility.ColorScheme;
import ru.lanneria.radio.utility.ColorSchemeGeneratedListener;
import ru.lanneria.radio.utility.ColorUtility;

public class PlayingStationFragment extends BasePlayerFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = PlayingStationFragment.class.getSimpleName();
    /**
     * Bundle key under which instantiate stores the station and onCreate reads it back.
     */
    private static final String STATION = "station";

    private Station station;
    /**
     * Starts as the default dark scheme; replaced by generated schemes, or reset to the default
     * when a cover fails to load.
     */
    private ColorScheme colorScheme = ColorScheme.defaultDarkScheme();

    /**
     * Set to the attaching context in onAttach and cleared in onDetach, so every callback checks
     * it for null before use.
     */
    private Listener listener;
    private ImageView cover;
    private Picasso picasso;

    /**
     * Kept in a field so the same Target instance can be cancelled in onDestroyView.
     */
    private final Target coverTarget = initCoverLoadingTarget();
    private final ColorSchemeGeneratedListener colorSchemeListener = initColorSchemeListener();

    public static PlayingStationFragment instantiate(Station station) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(STATION, station);

        PlayingStationFragment f = new PlayingStationFragment();
        f.setArguments(bundle);
        Log.d("PlayingStationFragment", "created");
        return f;
    }

    /**
     * Skips a scheme that is the same object as the current one. In night mode a scheme whose
     * background is too light is swapped for the default dark scheme and the cover is dimmed to
     * 85% opacity; updateCover later restores full opacity.
     */
    private ColorSchemeGeneratedListener initColorSchemeListener() {
        return colorScheme -> {
            if (this.colorScheme != colorScheme) {
                this.colorScheme = colorScheme;
                if (ColorUtility.isNightModeActive()) {
                    if (ColorUtility.isColorTooLightForNightMode(this.colorScheme.getBackgroundColor())) {
                        this.colorScheme = ColorScheme.defaultDarkScheme();
                        cover.setAlpha(.85f);
                    }
                }
                if (listener != null) {
                    listener.onColorSchemeChanged(station, this.colorScheme);
                }
            }
        };
    }

    private Target initCoverLoadingTarget() {
        return new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d(TAG, "onBitmapFailed");
                cover.setImageResource(R.drawable.bg_station_cover);

                colorScheme = ColorScheme.defaultDarkScheme();
                if (listener != null) {
                    listener.onColorSchemeChanged(station, colorScheme);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                Log.d(TAG, "onBitmapLoaded");
                // For the station now playing the new bitmap fades in over the current drawable
                // across 300 ms; for any other station it is set at once without animation.
                if (getCurrentStationId() == station.aid) {
                    TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{cover.getDrawable(), RoundedBitmapDrawableFactory.create(getContext()
                            .getResources(), bitmap)});

                    cover.setImageDrawable(drawable);
                    drawable.startTransition(300);
                } else {
                    cover.setImageBitmap(bitmap);
                }

                // Scheme generation reports back through colorSchemeListener rather than returning
                // a value.
                ColorUtility.generateColorScheme(bitmap, colorSchemeListener);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.d(TAG, "onPrepareLoad");
            }
        };
    }

    /**
     * Does nothing when there is no station, or until the cover view has a nonzero width and
     * height; an empty cover link shows the bundled cover directly instead of starting a request.
     */
    private void updateCover() {
        Log.d(TAG, "updateCover");
        if (station == null) {
            return;
        }
        if (cover.getWidth() != 0 && cover.getHeight() != 0) {
            // Undoes the 85% dimming the night-mode check may have applied to an earlier cover.
            cover.setAlpha(1f);
            String coverUrl = station.coverLink;
            if (TextUtils.isEmpty(coverUrl)) {
                coverUrl = station.coverLink;
            }
            if (TextUtils.isEmpty(coverUrl)) {
                cover.setImageResource(R.drawable.bg_station_cover);
            } else {
                picasso.load(coverUrl)
                        .error(R.drawable.bg_station_cover)
                        .placeholder(R.drawable.bg_station_cover)
                        .into(coverTarget);
            }
        }
    }

    public ColorScheme getColorScheme() {
        return colorScheme;
    }

    public Station getStation() {
        return station;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Listener; any other context fails this cast with a
        // ClassCastException.
        listener = (Listener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Relies on the arguments set by instantiate; a fragment built without them has no bundle
        // to read.
        station = getArguments().getParcelable(STATION);
        picasso = Picasso.get();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the single station row whose id matches the current station's aid.
        return new CursorLoader(getActivity(), RadioDataContract.Station.getStationByIdUri(station.aid), null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playing_station, container, false);
    }

    @Override
    public void onDestroyView() {
        // Cancels any pending cover load so a late bitmap is not delivered to a view that is being
        // torn down.
        picasso.cancelRequest(coverTarget);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves the current station and cover unchanged.
        if (cursor.moveToFirst()) {
            Log.d(TAG, "onLoadFinished");
            station = new Station(cursor);
            updateCover();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        super.onMetadataChanged(metadata);
        if (metadata == null || station == null) {
            return;
        }
        Log.d(TAG, "onMetadataChanged");
        // Artwork is used only while this station is the one playing; metadata for another station
        // falls back to the stored cover.
        if (getCurrentStationId() == station.aid) {
            Bitmap art = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            if (art != null) {
                // The cross-fade starts from the cover shown now (the end of an earlier fade).
                Drawable shown = cover.getDrawable();
                // Takes the end layer (index 1) of an earlier fade, so fades do not nest inside
                // one another.
                if (shown instanceof TransitionDrawable) {
                    shown = ((TransitionDrawable) shown).getDrawable(1);
                }
                cover.setImageBitmap(art);
                TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{shown, RoundedBitmapDrawableFactory.create(getContext()
                        .getResources(), art)});

                cover.setImageDrawable(drawable);
                drawable.startTransition(300);
                ColorUtility.generateColorScheme(art, colorSchemeListener);
            }
        } else {
            updateCover();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cover = view.findViewById(R.id.station_cover);
        updateCover();
        // Clipping to the view outline exists only from API 21, so older devices show the cover
        // unclipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cover.setClipToOutline(true);
        }
    }

    /**
     * Implemented by the host activity to receive each scheme together with the station it belongs
     * to.
     */
    public interface Listener {
        void onColorSchemeChanged(Station station, ColorScheme colorScheme);
    }
}
