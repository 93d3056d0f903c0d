/*
 * Bound Android service that holds one network connection, one content provider client, a radio
 * player and a foreground manager from onCreate until onDestroy. The connection comes up at
 * creation, and when it reports it is established, categories are requested. Public methods hand
 * requests to the connection through sendNextRequest. Category and station responses go to two
 * listeners built over the shared provider client, so callers get results through them, not as
 * return values. Favorite changes write to the provider first and then send the matching request,
 * while region lookups answer through a caller-supplied RegionsListener.
 */
package ru.lanneria.radio.network.service;

import android.app.Service;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.RadioPreferences;
import ru.lanneria.radio.data.RadioDataContract;
import ru.lanneria.radio.models.Category;
import ru.lanneria.radio.models.Region;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.models.player.RadioPlayer;
import ru.lanneria.radio.network.requests.AddFavoriteStationRequest;
import ru.lanneria.radio.network.requests.BaseRequest;
import ru.lanneria.radio.network.requests.GetCategoriesRequest;
import ru.lanneria.radio.network.requests.GetCountriesRequest;
import ru.lanneria.radio.network.requests.GetFavoriteStationsRequest;
import ru.lanneria.radio.network.requests.GetRegionsRequest;
import ru.lanneria.radio.network.requests.GetStationsByCategoryRequest;
import ru.lanneria.radio.network.requests.GetStationsByGenreRequest;
import ru.lanneria.radio.network.requests.RemoveFavoriteStationRequest;
import ru.lanneria.radio.network.requests.SearchStationsRequest;
import ru.lanneria.radio.network.requests.listeners.CategoriesContentListener;
import ru.lanneria.radio.network.requests.listeners.StationsContentListener;

public class RadioService extends Service {
    private final RadioBinder binder = new RadioBinder();
    /**
     * Whenever the connection reports it is established, the category list is requested again
     * through reloadCategories.
     */
    private final Connection.Listener connectionListener = new Connection.Listener() {
        @Override
        public void onConnectionEstablished() {
            reloadCategories();
        }

        @Override
        public void onConnectionError() {

        }
    };
    private CategoriesContentListener categoriesContentListener;
    private StationsContentListener stationsContentListener;
    private Connection connection;
    private ContentProviderClient contentProviderClient;
    private RadioPlayer radioPlayer;
    private ForegroundManager foregroundManager;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The connection is built first because the player constructor below takes it.
        connection = new Connection(this, connectionListener);

        // One provider client is shared by both content listeners and the favorite insert and
        // delete calls. It is released in onDestroy, after which none of these may run.
        contentProviderClient = getContentResolver().acquireContentProviderClient("ru.lanneria.radio.data");
        categoriesContentListener = new CategoriesContentListener(getResources(), contentProviderClient);
        stationsContentListener = new StationsContentListener(contentProviderClient);

        // The player gets the display width in pixels as its last argument.
        radioPlayer = new RadioPlayer(getApplicationContext(), connection, getResources().getDisplayMetrics().widthPixels);

        foregroundManager = new ForegroundManager(this);
        // Connecting comes last so that categoriesContentListener already exists when
        // onConnectionEstablished calls reloadCategories.
        connection.connect();
    }

    @Override
    public void onDestroy() {
        contentProviderClient.release();
        radioPlayer.release();
        connection.disconnect();
        foregroundManager.release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent goes to the foreground manager. START_NOT_STICKY means the system
        // does not recreate the service with a null intent after killing it.
        foregroundManager.processIntent(intent);
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // When the last client unbinds with no station set on the player, the service stops
        // itself. With a station set it keeps running, and the foreground manager handles it.
        if (radioPlayer.getStation()==null)
            stopSelf();
        return super.onUnbind(intent);
    }

    private void reloadCategories() {
        connection.sendNextRequest(new GetCategoriesRequest(categoriesContentListener));
    }

    /**
     * The row is inserted under the favorites category URI before the request is sent. If the
     * insert throws RemoteException, no request is sent and the trace is only printed.
     */
    public void addFavoriteStation(Station station) {
        try {
            // -1000 is the favorites category
            contentProviderClient.insert(RadioDataContract.Station.getStationsByCategoryUri(RadioDataContract.Category.MY_STATIONS_ID), station.getContentValues());
            connection.sendNextRequest(new AddFavoriteStationRequest(station.aid));
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Both preferences are saved before the category request is built and sent.
     */
    public void changeRegions(final String countryCode, String regionId) {
        RadioPreferences.setCountryCode(this, countryCode);
        RadioPreferences.setRegionId(this, regionId);
        connection.sendNextRequest(new GetCategoriesRequest(new BaseRequest.ResponseListener<ArrayList<Category>>() {
            @Override
            public void onResponse(BaseRequest request, ArrayList<Category> response) {
                categoriesContentListener.onResponse(request, response);
                // Only categories of TYPE_CATEGORY get their stations reloaded, one request each
                // at offset 0. For example, a response with three such categories and one other
                // type sends three station requests.
                for (Category category : response)
                    if (category.type == Category.TYPE_CATEGORY) reloadStationsList(category.id);
            }
        }));
    }

    /**
     * The response list goes straight to the caller's listener, unchanged.
     */
    public void getCountries(final RegionsListener listener) {
        connection.sendNextRequest(new GetCountriesRequest(new BaseRequest.ResponseListener<List<Region>>() {
            @Override
            public void onResponse(BaseRequest request, List<Region> response) {
                listener.onRegionsReceived(response);
            }
        }));
    }

    /**
     * Same as getCountries, but the country code is passed to the request.
     */
    public void getRegions(final String countryCode, final RegionsListener listener) {
        connection.sendNextRequest(new GetRegionsRequest(countryCode, new BaseRequest.ResponseListener<List<Region>>() {
            @Override
            public void onResponse(BaseRequest request, List<Region> response) {
                listener.onRegionsReceived(response);
            }
        }));
    }

    public RadioPlayer getRadioPlayer() {
        return radioPlayer;
    }

    /**
     * Pages after the first are fetched by passing the caller's offset with false.
     */
    public void loadFavorites(int offset) {
        connection.sendNextRequest(new GetFavoriteStationsRequest(false, offset, stationsContentListener));
    }

    public void loadGenreStationsList(int genreId, int offset) {
        connection.sendNextRequest(new GetStationsByGenreRequest(false, genreId, offset, stationsContentListener));
    }

    public void loadStationsList(int categoryId, int offset) {
        connection.sendNextRequest(new GetStationsByCategoryRequest(false, categoryId, offset, stationsContentListener));
    }

    /**
     * The reload variants pass true with offset 0; the load variants pass false with the
     * caller's offset.
     */
    public void reloadFavorites() {
        connection.sendNextRequest(new GetFavoriteStationsRequest(true, 0, stationsContentListener));
    }

    public void reloadGenreStationsList(int genreId) {
        connection.sendNextRequest(new GetStationsByGenreRequest(true, genreId, 0, stationsContentListener));
    }

    public void reloadStationsList(int categoryId) {
        connection.sendNextRequest(new GetStationsByCategoryRequest(true, categoryId, 0, stationsContentListener));
    }

    /**
     * The station's aid is matched against the _ID column, so the row removed is the one whose _ID
     * equals aid, for example _ID = "42" for aid 42.
     */
    public void removeFavoriteStation(Station station) {
        String[] selectionArgs = {String.valueOf(station.aid)};
        try {
            contentProviderClient.delete(RadioDataContract.Station.getStationsByCategoryUri(RadioDataContract.Category.MY_STATIONS_ID),
                    BaseColumns._ID + " = ?", selectionArgs);
            // The removal request is only sent if the local delete did not throw.
            connection.sendNextRequest(new RemoveFavoriteStationRequest(station.aid));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void search(String query) {
        // Same pairing as the list methods: true with offset 0 here, false with the caller's
        // offset below.
        connection.sendNextRequest(new SearchStationsRequest(true, query, 0, stationsContentListener));
    }

    public void search(String query, int offset) {
        connection.sendNextRequest(new SearchStationsRequest(false, query, offset, stationsContentListener));
    }

    /**
     * Callback for getCountries and getRegions, called once per response.
     */
    public interface RegionsListener {
        void onRegionsReceived(List<Region> response);
    }

    /**
     * Hands bound clients the outer service instance, so they call its public methods directly.
     */
    public class RadioBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }
}
