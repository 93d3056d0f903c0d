/*
 * Base for fragments that follow the player. While the fragment is resumed, it registers a
 * listener with the hosting BaseActivity. When that listener receives a PlayerService, the
 * fragment builds a MediaControllerCompat from the service's session token and relays metadata and
 * playback-state changes to overridable hooks. Metadata carrying category and station ids becomes
 * an onStationChanged call, which records the ids for subclasses. onPause removes both the
 * controller callback and the activity listener, so the link exists only between onResume and
 * onPause.
 */
package ru.lanneria.radio.fragments;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.fragment.app.Fragment;

import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.activities.BaseActivity;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.player.service.PlayerService;

public abstract class BaseFragment extends Fragment {

    private MediaControllerCompat mediaController;
    private MediaControllerCompat.Callback mediaControllerCallback;
    private PlayerService playerService;
    private int currentCategoryId;
    private long currentStationId;
    /**
     * Read once from RadioApplication when the fragment instance is constructed, not on each use.
     */
    private RadioAPIClient radioAPIClient = RadioApplication.radioAPIClient;
    /**
     * A single instance per fragment, so the object added in onResume is the same one removed in
     * onPause.
     */
    private final BaseActivity.PlayerServiceConnectListener playerServiceConnectListener = initServiceConnectionListener();

    private BaseActivity.PlayerServiceConnectListener initServiceConnectionListener() {
        return service -> {
            // Kept so that onPause can pass it to onPlayerServiceDisconnected.
            BaseFragment.this.playerService = service;
            onPlayerServiceConnected(service);
        };
    }

    private void onPlayerServiceConnected(PlayerService playerService) {
        mediaControllerCallback = new MediaControllerCompat.Callback() {

            @Override
            public void onMetadataChanged(MediaMetadataCompat metadata) {
                BaseFragment.this.onMetadataChanged(metadata);
            }

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                BaseFragment.this.onPlaybackStateChanged(state);
            }
        };

        // Any failure while building the controller or registering the callback leaves
        // mediaController null, so callers of getMediaController must expect null.
        try {
            mediaController = new MediaControllerCompat(getContext(), playerService.getMediaSessionToken());
            mediaController.registerCallback(mediaControllerCallback);
            // force the initial callback
            mediaControllerCallback.onPlaybackStateChanged(mediaController.getPlaybackState());
            mediaControllerCallback.onMetadataChanged(mediaController.getMetadata());
        } catch (Exception ignored) {
            mediaController = null;
        }
    }

    private void onPlayerServiceDisconnected(PlayerService playerService) {
        // Null when the service never connected or the controller failed to build; then there is
        // nothing to unregister.
        if (mediaController != null) {
            mediaController.unregisterCallback(mediaControllerCallback);
            mediaController = null;
        }
    }

    protected int getCurrentCategoryId() {
        return currentCategoryId;
    }

    protected long getCurrentStationId() {
        return currentStationId;
    }

    protected MediaControllerCompat getMediaController() {
        return mediaController;
    }

    protected RadioAPIClient getRadioAPIClient() {
        return radioAPIClient;
    }

    protected void onMetadataChanged(MediaMetadataCompat metadata) {
        if (metadata != null) {
            // The category id is stored as a long in the metadata and narrowed to int here; null
            // metadata, which the forced initial call can pass, is skipped.
            onStationChanged(
                    (int) metadata.getLong(PlayerService.METADATA_KEY_CATEGORY_ID),
                    metadata.getLong(PlayerService.METADATA_KEY_STATION_ID));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Detaches the controller before the activity listener is dropped; the same listener is
        // added again in onResume.
        onPlayerServiceDisconnected(playerService);
        ((BaseActivity) getActivity()).removeServiceConnectListener(playerServiceConnectListener);
    }

    /**
     * Empty by default; subclasses override it to react to playback state, including the state
     * replayed once on connect.
     */
    protected void onPlaybackStateChanged(PlaybackStateCompat state) {
    }

    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).addServiceConnectListener(playerServiceConnectListener);
    }

    /**
     * Stores the ids behind getCurrentCategoryId and getCurrentStationId; a subclass that
     * overrides this without calling super leaves them at their previous values.
     */
    protected void onStationChanged(int categoryId, long stationId) {
        currentCategoryId = categoryId;
        currentStationId = stationId;
    }

    protected void playStation(Station station, int categoryId) {
        ((BaseActivity) getActivity()).playStation(station, categoryId);
    }

}
