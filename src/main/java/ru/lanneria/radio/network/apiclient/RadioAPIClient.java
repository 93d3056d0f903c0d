/*
 * Wraps RadioAPIConnection with app-level operations: each public method builds one request object
 * and hands it to sendNextRequest, choosing where the answer goes. Station list and category
 * answers go to content listeners that share one ContentProviderClient for the local data
 * provider, while countries, regions, played songs and liked tracks go to caller callbacks.
 * Favorite station changes are written to that provider first and only then sent to the server.
 * The constructor connects at once, and every time a session is established the categories are
 * requested again.
 */
package ru.lanneria.radio.network.apiclient;

import android.content.ContentProviderClient;
import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import java.util.List;

import ru.lanneria.radio.RadioPreferences;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Category;
import ru.lanneria.radio.models.MusicTrack;
import ru.lanneria.radio.models.Region;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.requests.AddFavoriteStationRequest;
import ru.lanneria.radio.network.requests.AddLikedTrackRequest;
import ru.lanneria.radio.network.requests.BaseRequest;
import ru.lanneria.radio.network.requests.GetCategoriesRequest;
import ru.lanneria.radio.network.requests.GetCountriesRequest;
import ru.lanneria.radio.network.requests.GetFavoriteStationsRequest;
import ru.lanneria.radio.network.requests.GetLikedTracksRequest;
import ru.lanneria.radio.network.requests.GetPlayedSongsRequest;
import ru.lanneria.radio.network.requests.GetRegionsRequest;
import ru.lanneria.radio.network.requests.GetStationsByCategoryRequest;
import ru.lanneria.radio.network.requests.GetStationsByGenreRequest;
import ru.lanneria.radio.network.requests.PlaybackStartedRequest;
import ru.lanneria.radio.network.requests.PlaybackStoppedRequest;
import ru.lanneria.radio.network.requests.RemoveFavoriteStationRequest;
import ru.lanneria.radio.network.requests.RemoveLikedTrackRequest;
import ru.lanneria.radio.network.requests.SearchStationsRequest;
import ru.lanneria.radio.network.requests.listeners.CategoriesContentListener;
import ru.lanneria.radio.network.requests.listeners.LikedTracksContentListener;
import ru.lanneria.radio.network.requests.listeners.StationsContentListener;
import ru.lanneria.radio.network.responses.EmptyResponse;
import ru.lanneria.radio.network.responses.ListResponse;
import ru.lanneria.radio.newarch.entity.LikedTrack;

public class RadioAPIClient {

    private Context context;

    private RadioAPIConnection radioAPIConnection;

    //content provider client for local data
    private ContentProviderClient contentProviderClient;

    //content listeners
    private CategoriesContentListener categoriesContentListener;
    private StationsContentListener stationsContentListener;
    private final LikedTracksContentListener likedTracksContentListener;

    /**
     * Built in a field initializer, so it exists before the constructor passes it to
     * RadioAPIConnection; its callbacks read the radioAPIConnection field only when they run, by
     * which time the field is set.
     */
    private final RadioAPIConnection.Listener connectionListener = initRadioAPIConnectionListener();

    /**
     * Everything is wired before connect() runs, because the session callback may soon call
     * reloadCategories, which needs categoriesContentListener.
     */
    public RadioAPIClient(Context context) {
        this.context = context;
        radioAPIConnection = new RadioAPIConnection(context, connectionListener);
        // Acquired by authority and kept for the object's lifetime; the same client is shared by
        // the content listeners and by the favorite insert and delete below.
        contentProviderClient = context.getContentResolver().acquireContentProviderClient("ru.lanneria.radio.data");
        categoriesContentListener = new CategoriesContentListener(context.getResources(), contentProviderClient);
        stationsContentListener = new StationsContentListener(contentProviderClient);
        likedTracksContentListener = new LikedTracksContentListener(contentProviderClient);

        //connect to server
        radioAPIConnection.connect();
    }

    private RadioAPIConnection.Listener initRadioAPIConnectionListener() {
        return new RadioAPIConnection.Listener() {

            @Override
            public void onConnectionError() {
                // new Handler() binds to the looper of the thread that calls onConnectionError, so
                // that thread must have one; the retry runs there 2,000 ms later.
                final Handler handler = new Handler();
                handler.postDelayed(() -> radioAPIConnection.connect(), 2_000);
            }

            @Override
            public void onConnectionEstablished() {
                // Runs after each successful session, reconnects included, so categories are
                // fetched again on every new session.
                reloadCategories();
            }
        };
    }

    private void reloadCategories() {
        // The answer goes straight to categoriesContentListener, which holds the Resources and the
        // provider client.
        radioAPIConnection.sendNextRequest(new GetCategoriesRequest(categoriesContentListener));
    }

    public void addFavoriteStation(final Station station) {
        try {
            // The provider insert comes first: if it throws RemoteException the server request is
            // never sent. The row is stored under the MY_STATIONS_ID category URI.
            contentProviderClient.insert(RadioDataContract.Station.getStationsByCategoryUri(RadioDataContract.Category.MY_STATIONS_ID), station.getContentValues());
            radioAPIConnection.sendNextRequest(new AddFavoriteStationRequest(station.aid));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void addLikedTrack(final MusicTrack track) {
        // No listener is passed, so callers learn nothing of the server's answer.
        radioAPIConnection.sendNextRequest(new AddLikedTrackRequest(track.trackId));
    }

    public void addLikedTrack(String artists, String trackName) {
        radioAPIConnection.sendNextRequest(new AddLikedTrackRequest(artists, trackName));
    }

    public void addServerNotificationListener(RadioAPIConnection.ServerNotificationListener l) {
        radioAPIConnection.addServerNotificationListener(l);
    }

    /**
     * Preferences are written before sending because prepareRequest stamps every request with the
     * country code and region id from RadioPreferences, so this categories request already carries
     * the new region. After the answer is stored through categoriesContentListener, each category
     * of TYPE_CATEGORY gets its station list reloaded from offset 0; other category types are
     * skipped.
     */
    public void changeRegions(String countryCode, String regionId) {
        RadioPreferences.setCountryCode(context, countryCode);
        RadioPreferences.setRegionId(context, regionId);
        radioAPIConnection.sendNextRequest(new GetCategoriesRequest((request, categories) -> {
            categoriesContentListener.onResponse(request, categories);
            for (final Category category : categories) {
                if (category.type == Category.TYPE_CATEGORY) {
                    reloadStationsList(category.id);
                }
            }
        }));
    }

    public void getCountries(final RegionsListener listener) {
        radioAPIConnection.sendNextRequest(new GetCountriesRequest((request, regions) -> listener.onRegionsReceived(regions)));
    }

    /**
     * The offset given here is echoed to the listener with the songs, so a caller paging with
     * offset 20 and limit 20 can tell which page arrived.
     */
    public void getPlayedSongs(final long stationId, final int offset, final int limit, final PlayedSongsListener listener) {
        radioAPIConnection.sendNextRequest(new GetPlayedSongsRequest(stationId, offset, limit, (request, playedSongs) -> listener.onPlayedSongsReceived(playedSongs, offset)));
    }

    public void getRegions(String isoCode, final RegionsListener listener) {
        radioAPIConnection.sendNextRequest(new GetRegionsRequest(isoCode, (request, regions) -> listener.onRegionsReceived(regions)));
    }

    /**
     * The load variants pass false with the caller's offset for further pages; the matching reload
     * variants pass true with offset 0. Both feed stationsContentListener.
     */
    public void loadFavorites(final int offset) {
        radioAPIConnection.sendNextRequest(new GetFavoriteStationsRequest(false, offset, stationsContentListener));
    }

    public void loadGenreStationsList(final int genreId, final int offset) {
        radioAPIConnection.sendNextRequest(new GetStationsByGenreRequest(false, genreId, offset, stationsContentListener));
    }

    /**
     * Unlike the station loads, liked tracks are handed to the caller's listener rather than to a
     * content listener.
     */
    public void loadLikedTracks(final int offset, final int limit, final BaseRequest.ResponseListener<ListResponse<LikedTrack>> listener) {
        radioAPIConnection.sendNextRequest(new GetLikedTracksRequest(offset, limit, listener));
    }

    public void loadStationsList(final int categoryId, final int offset) {
        radioAPIConnection.sendNextRequest(new GetStationsByCategoryRequest(false, categoryId, offset, stationsContentListener));
    }

    /**
     * Reports playback by the station's aid; no answer is handled.
     */
    public void playbackStarted(final Station station) {
        radioAPIConnection.sendNextRequest(new PlaybackStartedRequest(station.aid));
    }

    public void playbackStopped(final Station station) {
        radioAPIConnection.sendNextRequest(new PlaybackStoppedRequest(station.aid));
    }

    public void reloadFavorites() {
        radioAPIConnection.sendNextRequest(new GetFavoriteStationsRequest(true, 0, stationsContentListener));
    }

    public void reloadGenreStationsList(final int genreId) {
        radioAPIConnection.sendNextRequest(new GetStationsByGenreRequest(true, genreId, 0, stationsContentListener));
    }

    public void reloadStationsList(final int categoryId) {
        radioAPIConnection.sendNextRequest(new GetStationsByCategoryRequest(true, categoryId, 0, stationsContentListener));
    }

    /**
     * Deletes the row whose _id equals the station's aid under the MY_STATIONS_ID URI, then tells
     * the server; a RemoteException from the delete skips the server call.
     */
    public void removeFavoriteStation(final Station station) {
        String[] args = {String.valueOf(station.aid)};
        try {
            contentProviderClient.delete(RadioDataContract.Station.getStationsByCategoryUri(RadioDataContract.Category.MY_STATIONS_ID), "_id = ?", args);
            radioAPIConnection.sendNextRequest(new RemoveFavoriteStationRequest(station.aid));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void removeLikedTrack(final MusicTrack track) {
        // Passes null for the listener; RadioAPIConnection writes a request whose responseListener
        // is null without keeping it for an answer while a socket is open, and queues it only
        // while no socket exists.
        radioAPIConnection.sendNextRequest(new RemoveLikedTrackRequest(track.trackId, null));
    }

    public void removeLikedTrack(String artists, String trackName) {
        radioAPIConnection.sendNextRequest(new RemoveLikedTrackRequest(artists, trackName, null));
    }

    /**
     * The only removal whose result reaches a caller.
     */
    public void removeLikedTrack(String trackId, BaseRequest.ResponseListener<EmptyResponse> listener) {
        radioAPIConnection.sendNextRequest(new RemoveLikedTrackRequest(trackId, listener));
    }

    public void removeServerNotificationListener(RadioAPIConnection.ServerNotificationListener l) {
        radioAPIConnection.removeServerNotificationListener(l);
    }

    /**
     * A new search starts at offset 0 with the flag true; the two-argument form continues the same
     * query from a later offset with false.
     */
    public void search(String query) {
        radioAPIConnection.sendNextRequest(new SearchStationsRequest(true, query, 0, stationsContentListener));
    }

    public void search(String query, int offset) {
        radioAPIConnection.sendNextRequest(new SearchStationsRequest(false, query, offset, stationsContentListener));
    }

    /**
     * Callback for getCountries and getRegions, called with the list parsed from the server's
     * answer.
     */
    public interface RegionsListener {
        void onRegionsReceived(List<Region> regions);
    }

    /**
     * Receives one page of played songs together with the offset the page was requested at.
     */
    public interface PlayedSongsListener {
        void onPlayedSongsReceived(List<MusicTrack> playedSongs, int offset);
    }
}
