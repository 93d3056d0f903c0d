/*
 * Runs the bottom player panel. It shows the current station with its song title and artist, play
 * and pause controls, favorite buttons and a cover colored by a scheme drawn from the artwork. A
 * CursorLoader queries the current station by id, and onStationChanged restarts it. Once it
 * finishes, the panel is shown and the favorite buttons match the station. Media-session callbacks
 * update the song text, the cover and the color scheme, and the play, pause and progress views.
 * The fragment registers as a purchase listener in onCreate and unregisters in onDestroy; a
 * purchase redraws the song text.
 */
package ru.lanneria.radio.fragments;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Random;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioPlusController;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.utility.ColorScheme;
import ru.lanneria.radio.utility.ColorSchemeGeneratedListener;
import ru.lanneria.radio.utility.ColorUtility;
import ru.lanneria.radio.utility.StationLogoTransformation;
import ru.lanneria.radio.utility.StringUtility;

public class PlayerBottomPanelFragment extends BasePlayerFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, RadioPlusController.PurchaseListener {

    private static final int LOADER_ID = 1;

    public static final Random RANDOM = new Random();

    private View playerView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton addFavoriteButton;
    private ImageButton removeFavoriteButton;
    private ImageButton infoButton;
    private ImageView coverImageView;
    private ProgressBar progressBar;
    private TextView songTitle;
    private TextView songAuthor;

    private long lastRadioPlusPromoLabelChangeTimestamp = 0;

    private ColorScheme colorScheme;

    private Station station;

    /**
     * Colour schemes are produced by ColorUtility.generateColorScheme and delivered back here
     * through this listener.
     */
    private final ColorSchemeGeneratedListener colorSchemeListener = initColorSchemeListener();

    private ColorSchemeGeneratedListener initColorSchemeListener() {
        return newColorScheme -> {
            // A scheme that is the same object as the current one is ignored. In night mode, a
            // background too light for it is swapped for the default dark scheme. The scheme is
            // stored even before the view exists, but it is only applied once playerView is set.
            if (colorScheme != newColorScheme) {
                colorScheme = newColorScheme;
                if (ColorUtility.isNightModeActive()) {
                    if (ColorUtility.isColorTooLightForNightMode(colorScheme.getBackgroundColor())) {
                        colorScheme = ColorScheme.defaultDarkScheme();
                    }
                }
                if (playerView != null) {
                    setColorScheme(colorScheme);
                }
            }
        };
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing until a station has loaded and a media controller is available.
        if (station == null) {
            return;
        }

        if (getMediaController() == null) {
            return;
        }

        // A click on the fragment's root view opens the player screen, and the switch below then
        // falls to its default case.
        if (view == getView()) {
            PlayerActivity.start(getActivity());
        }

        switch (view.getId()) {
            // Tapping the progress bar also pauses. The buttons are swapped right away instead of
            // waiting for the next playback-state callback.
            case R.id.pause_button:
            case R.id.progress_bar:
                getMediaController().getTransportControls().pause();
                pauseButton.setVisibility(View.INVISIBLE);
                playButton.setVisibility(View.VISIBLE);
                break;
            case R.id.play_button:
                getMediaController().getTransportControls().play();
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.INVISIBLE);
                break;
            case R.id.player_add_favorite:
                getRadioAPIClient().addFavoriteStation(station);
                break;
            case R.id.player_remove_favorite:
                getRadioAPIClient().removeFavoriteStation(station);
                break;
            case R.id.info_button:
                PlayerActivity.start(getActivity());
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RadioPlusController.getInstance().addListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Reads the current station id at creation time, which is why onStationChanged destroys
        // the loader instead of only restarting it.
        return new CursorLoader(getActivity(), RadioDataContract.Station.getStationByIdUri(getCurrentStationId()), null, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player_bottom_panel, container, false);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RadioPlusController.getInstance().removeListener(this);
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        super.onMetadataChanged(metadata);

        if (metadata != null) {
            updateSongInfoForMetadata(metadata);

            // The art bitmap both seeds the color-scheme generation and becomes the masked cover.
            Bitmap smallCover = metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ART);
            if (smallCover != null) {
                ColorUtility.generateColorScheme(smallCover, colorSchemeListener);

                try {
                    // An immutable copy is transformed, so the bitmap held by the metadata is not
                    // passed to the transformation.
                    Bitmap coverFinal = smallCover.copy(smallCover.getConfig(), false);
                    coverFinal = StationLogoTransformation.getInstance(getResources(), R.drawable.bg_stations_list_mask)
                            .transform(coverFinal);

                    coverImageView.setImageBitmap(coverFinal);
                } catch (Exception e) { // Fall back to the default logo
                    e.printStackTrace();
                    coverImageView.setImageResource(R.drawable.ic_station_logo_default);
                }
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty result means the current station has no row, so the whole panel is hidden.
        if (cursor.moveToFirst()) {
            playerView.setVisibility(View.VISIBLE);

            // Kept for the favorite actions and for the author line, which includes the station
            // title.
            station = new Station(cursor);

            if (station.isFavorite) {
                addFavoriteButton.setVisibility(View.GONE);
                removeFavoriteButton.setVisibility(View.VISIBLE);
            } else {
                addFavoriteButton.setVisibility(View.VISIBLE);
                removeFavoriteButton.setVisibility(View.GONE);
            }

            // Song info is redrawn because the author line now has a station title to add.
            if (getMediaController() != null) {
                updateSongInfoForMetadata(getMediaController().getMetadata());
            }
        } else {
            playerView.setVisibility(View.GONE);
        }
    }

    private void setColorScheme(ColorScheme scheme) {
        // Main controls
        final int primaryColor = scheme.getPrimaryColor();
        pauseButton.setColorFilter(primaryColor);
        playButton.setColorFilter(primaryColor);
        addFavoriteButton.setColorFilter(primaryColor);
        removeFavoriteButton.setColorFilter(primaryColor);
        infoButton.setColorFilter(primaryColor);

        // SRC_IN tints the spinner's own pixels with the primary color.
        progressBar.getIndeterminateDrawable().setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        // Song info
        songAuthor.setTextColor(scheme.getSecondaryColor());
        songTitle.setTextColor(scheme.getPrimaryColor());

        ColorUtility.setActivityBackgroundColorAnimated(getActivity(), playerView, scheme.getBackgroundColor(), false, true);
    }

    @Override
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
        super.onPlaybackStateChanged(state);

        if (state != null) {
            // The default label sits before STATE_STOPPED and falls through to it, so any state
            // not listed shows the play button.
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    progressBar.setVisibility(View.INVISIBLE);
                    pauseButton.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    break;
                case PlaybackStateCompat.STATE_BUFFERING:
                case PlaybackStateCompat.STATE_CONNECTING:
                    pauseButton.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                default:
                case PlaybackStateCompat.STATE_STOPPED:
                    progressBar.setVisibility(View.INVISIBLE);
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onPurchased() {
        if (getMediaController() != null) {
            updateSongInfoForMetadata(getMediaController().getMetadata());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The info button is hidden each time the fragment resumes, and any animation on it is
        // stopped first.
        infoButton.clearAnimation();
        infoButton.setVisibility(View.GONE);
    }

    @Override
    protected void onStationChanged(int categoryServerId, long stationId) {
        super.onStationChanged(categoryServerId, stationId);

        // Destroying before initLoader forces a new loader, so onCreateLoader runs again with the
        // new station id.
        LoaderManager.getInstance(this).destroyLoader(LOADER_ID);
        LoaderManager.getInstance(this).initLoader(LOADER_ID, Bundle.EMPTY, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        playerView = view.findViewById(R.id.player_panel);
        // Hidden until onLoadFinished finds the station's row.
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

        progressBar = view.findViewById(R.id.progress_bar);
        progressBar.setOnClickListener(this);
        songTitle = view.findViewById(R.id.song_title);

        songAuthor = view.findViewById(R.id.song_author);

        infoButton = view.findViewById(R.id.info_button);
        infoButton.setOnClickListener(this);
    }

    /**
     * Either key may be missing or the metadata may be null. The author line is the capitalized
     * artist, a dash, then the station title. It is the station title alone when there is no
     * artist, and the artist alone when there is no station. With neither, it is hidden, and an
     * empty title is hidden as well.
     */
    private void updateSongInfoForMetadata(MediaMetadataCompat metadata) {
        String title = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null;
        String artist = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) : null;
        String author = null;

        if (!TextUtils.isEmpty(title)) {
            songTitle.setText(StringUtility.capitalize(title));
            songTitle.setVisibility(View.VISIBLE);
        } else {
            songTitle.setVisibility(View.GONE);
        }

        if (station != null) {
            if (!TextUtils.isEmpty(artist)) {
                author = StringUtility.capitalize(artist) + " — " + station.title;
            } else {
                author = station.title;
            }
        } else if (!TextUtils.isEmpty(artist)) {
            author = StringUtility.capitalize(artist);
        }

        if (!TextUtils.isEmpty(author)) {
            songAuthor.setText(author);
            songAuthor.setVisibility(View.VISIBLE);
        } else {
            songAuthor.setVisibility(View.GONE);
        }
    }
}
