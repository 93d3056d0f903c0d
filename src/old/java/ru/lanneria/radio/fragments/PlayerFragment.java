/*
 * Shows a compact player panel for the station held by the attached RadioPlayer. On attach the
 * fragment copies the player's state, registers as a playback listener and starts a cursor loader
 * that fetches the station row by the player's station id. onLoadFinished then fills in the title,
 * favourite buttons and cover, and a station change restarts the loader. Covers load through
 * Picasso into a Target, and a Palette built from the bitmap tints the panel background. The song
 * lines show artist and title only when Radio Plus is purchased; otherwise they show promotional
 * texts in random order.
 */
package ru.lanneria.radio.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioPlusController;
import ru.lanneria.radio.StationLogoTransformation;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.models.player.RadioPlayer;
import ru.lanneria.radio.utility.StringUtility;

public class PlayerFragment extends BasePlayerFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, RadioPlusController.PurchaseListener {

    /**
     * Id of the station loader, shared by the initLoader and destroyLoader calls.
     */
    private static final int LOADER_ID = 1;
    /**
     * Chooses the order of the two promotional lines.
     */
    public static final Random RANDOM = new Random();

    private View playerView;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton addFavoriteButton;
    private ImageButton removeFavoriteButton;
    private ImageView coverImageView;
    private TextView stationTitle;
    private TextView songTitle;
    private TextView songAuthor;
    private ProgressBar progressBar;
    private Picasso picasso;
    private Station station;
    /**
     * Time of the last promo text change, used to limit such changes to one per five seconds.
     */
    private long lastRadioPlusPromoLabelChangeTimestamp = 0L;

    /**
     * Picasso keeps only a weak reference to a Target, so this one lives in a field. A failed load
     * falls back to the placeholder logo and default background, just as an empty URL does.
     */
    private final Target coverTarget = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            coverImageView.setImageResource(R.drawable.bg_list_station_logo);
            playerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_mock_player));
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            coverImageView.setImageBitmap(bitmap);
            // Palette generation runs asynchronously and finishes in paletteAsyncListener.
            new Palette.Builder(bitmap).generate(paletteAsyncListener);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    private final Palette.PaletteAsyncListener paletteAsyncListener = new Palette.PaletteAsyncListener() {
        @Override
        public void onGenerated(Palette palette) {
            // The view may be destroyed before the palette is ready, which leaves playerView null.
            if (playerView != null) {
                // The default colour is used when the palette finds no dark vibrant swatch.
                int color = palette.getDarkVibrantColor(ContextCompat.getColor(getActivity(), R.color.bg_mock_player));
                playerView.setBackgroundColor(color);
            }
        }
    };

    /**
     * Cancels any pending load first, so an older cover cannot land after a newer one. The song
     * cover wins over the station cover; with neither, the placeholder is shown at once.
     */
    private void updateCover() {
        picasso.cancelRequest(coverTarget);

        String coverUrl = null;
        if (!TextUtils.isEmpty(radioPlayer.getSongCoverLink())) {
            coverUrl = radioPlayer.getSongCoverLink();
        } else if (station != null) {
            coverUrl = station.coverLink;
        }

        if (!TextUtils.isEmpty(coverUrl)) {
            picasso.load(coverUrl)
                    .transform(StationLogoTransformation.getInstance(getResources(),
                            R.drawable.bg_stations_list_mask))
                    .into(coverTarget);
        } else {
            coverImageView.setImageResource(R.drawable.bg_list_station_logo);
            playerView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_mock_player));
        }
    }

    /**
     * Shows exactly one of play, pause and progress; values other than the three constants leave
     * the views unchanged.
     */
    private void updatePlaybackState(int playbackState) {
        switch (playbackState) {
            case RadioPlayer.PLAYBACK_STATE_PAUSED:
                progressBar.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
                break;
            case RadioPlayer.PLAYBACK_STATE_PREPARING:
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case RadioPlayer.PLAYBACK_STATE_PLAYING:
                progressBar.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * The author goes into the songTitle view on top and the title into songAuthor below, each
     * hidden when empty. Without a purchase the arguments are ignored and the two promo strings
     * are shown in random order, at most once per five seconds: a call 3000 ms after the last
     * change returns at once, while one 5000 ms after redraws.
     */
    private void updateSongInfo(String author, String title) {
        if (RadioPlusController.getInstance().isPurchased()) {
            if (!TextUtils.isEmpty(author)) {
                songTitle.setText(StringUtility.capitalize(author));
                songTitle.setVisibility(View.VISIBLE);
            } else {
                songTitle.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(title)) {
                songAuthor.setText(StringUtility.capitalize(title));
                songAuthor.setVisibility(View.VISIBLE);
            } else {
                songAuthor.setVisibility(View.GONE);
            }
        } else {
            if (System.currentTimeMillis() - lastRadioPlusPromoLabelChangeTimestamp
                    < TimeUnit.SECONDS.toMillis(5)) {
                return;
            }
            lastRadioPlusPromoLabelChangeTimestamp = System.currentTimeMillis();
            String topText;
            String bottomText;
            if (RANDOM.nextBoolean()) {
                topText = getString(R.string.turn_on_radio_plus);
                bottomText = getString(R.string.whats_playing_now);
            } else {
                topText = getString(R.string.whats_playing_now);
                bottomText = getString(R.string.turn_on_radio_plus);
            }
            songTitle.setText(topText);
            songTitle.setVisibility(View.VISIBLE);
            songAuthor.setText(bottomText);
            songAuthor.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // No action is possible until the loader has supplied a station.
        if (station == null) {
            return;
        }

        // A click on the root opens the full player screen and then still falls through to the id
        // switch.
        if (v == getView()) {
            PlayerActivity.start(
                    getActivity(),
                    radioPlayer.getCategoryId(),
                    station
            );
        }

        switch (v.getId()) {
            // The buttons are flipped at once, ahead of the state callback from the player.
            case R.id.play_button:
                radioPlayer.play(station, radioPlayer.getCategoryId());
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.pause_button:
                radioPlayer.pause();
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                break;
            case R.id.player_add_favorite:
                radioService.addFavoriteStation(station);
                break;
            case R.id.player_remove_favorite:
                radioService.removeFavoriteStation(station);
                break;
            // Tapping the spinner stops playback, just as the pause button does.
            case R.id.progress_bar:
                radioPlayer.pause();
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCoverLinkChanged(String coverLink) {
        super.onCoverLinkChanged(coverLink);
        updateCover();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Picasso instance and the purchase listener last for the fragment's whole lifetime,
        // from here to onDestroy.
        picasso = Picasso.with(getActivity());
        RadioPlusController.getInstance().addListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the row for the player's current station id, so the result follows whatever
        // station the player holds when the loader starts.
        Uri stationUri = RadioDataContract.Station.getStationByIdUri(
                radioPlayer.getStationId()
        );
        return new CursorLoader(
                getActivity(),
                stationUri,
                null,
                null,
                null,
                null
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_player, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RadioPlusController.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {
        // The pending cover load is cancelled and the view fields are cleared, so callbacks that
        // arrive later find null views; paletteAsyncListener checks playerView for this.
        picasso.cancelRequest(coverTarget);
        playerView = null;
        pauseButton = null;
        playButton = null;
        addFavoriteButton = null;
        removeFavoriteButton = null;
        coverImageView = null;
        stationTitle = null;
        songTitle = null;
        songAuthor = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty cursor, for example when no row matches the id, hides the panel.
        if (data.moveToFirst()) {
            playerView.setVisibility(View.VISIBLE);
            station = new Station(data);
            // Exactly one of the add and remove favourite buttons is visible.
            if (station.isFavorite) {
                addFavoriteButton.setVisibility(View.GONE);
                removeFavoriteButton.setVisibility(View.VISIBLE);
            } else {
                addFavoriteButton.setVisibility(View.VISIBLE);
                removeFavoriteButton.setVisibility(View.GONE);
            }
            stationTitle.setText(station.title);
            updateCover();
        } else {
            playerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * For non-buyers each state change may rotate the promo text, subject to the five-second
     * limit.
     */
    @Override
    public void onPlaybackStateChanged(int playbackState) {
        super.onPlaybackStateChanged(playbackState);
        updatePlaybackState(playbackState);
        if (!RadioPlusController.getInstance().isPurchased()) {
            updateSongInfo(null, null);
        }
    }

    @Override
    public void onPurchased() {
        // Once purchased, the null arguments hide both song lines until the next song info
        // arrives.
        updateSongInfo(null, null);
    }

    @Override
    protected void onRadioPlayerAttached(RadioPlayer radioPlayer) {
        // The views are synced to the player's current state before subscribing, and the station
        // loader then supplies the title and cover.
        super.onRadioPlayerAttached(radioPlayer);
        updatePlaybackState(radioPlayer.getPlaybackState());
        updateSongInfo(radioPlayer.getSongArtist(), radioPlayer.getSongTitle());
        radioPlayer.addPlaybackListener(this);
        getLoaderManager().initLoader(LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    protected void onRadioPlayerDetach(RadioPlayer radioPlayer) {
        // Unsubscribes and drops the loader before calling the base implementation.
        radioPlayer.removePlaybackListener(this);
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onRadioPlayerDetach(radioPlayer);
    }

    @Override
    public void onSongInfoChanged(String author, String title) {
        super.onSongInfoChanged(author, title);
        updateSongInfo(author, title);
    }

    @Override
    public void onStationChanged(long stationId) {
        super.onStationChanged(stationId);
        // initLoader alone would reuse the existing loader with its old station id, so the loader
        // is destroyed first to query the new station.
        getLoaderManager().destroyLoader(LOADER_ID);
        getLoaderManager().initLoader(LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The panel stays hidden until onLoadFinished finds a station row; the root view, playback
        // buttons, favourite buttons and progress bar all route their clicks to onClick.
        super.onViewCreated(view, savedInstanceState);
        playerView = view.findViewById(R.id.player_panel);
        playerView.setVisibility(View.GONE);
        view.setOnClickListener(this);
        pauseButton = view.findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(this);
        playButton = view.findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        addFavoriteButton = view.findViewById(R.id.player_add_favorite);
        addFavoriteButton.setOnClickListener(this);
        removeFavoriteButton = view.findViewById(R.id.player_remove_favorite);
        removeFavoriteButton.setOnClickListener(this);
        coverImageView = view.findViewById(R.id.station_cover);
        stationTitle = view.findViewById(R.id.station_title);
        songTitle = view.findViewById(R.id.song_title);
        songAuthor = view.findViewById(R.id.song_author);
        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setOnClickListener(this);
    }
}
