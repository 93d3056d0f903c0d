/*
 * Base class for the app's activities that manages the connection to PlayerService. onStart binds
 * only when the service already runs, and onStop unbinds. playStation starts and binds the service
 * when needed and holds the station until onServiceConnected. Subclasses override the connect and
 * disconnect hooks, while other objects register connect listeners.
 */
package ru.lanneria.radio.activities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.player.service.PlayerService;

/**
 * Binds to PlayerService while started (when the service runs), hands the service to itself and
 * to every connect listener, and plays stations through it.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Static pointer to the resumed activity. onPause clears it only while it still refers to this
     * activity.
     */
    private static BaseActivity activeActivity;

    private final List<PlayerServiceConnectListener> serviceConnectListeners = new ArrayList<>();
    private PlayerService playerService;
    /**
     * True from a successful bindService until unbindFromPlayerService. It keeps the activity from
     * binding twice or unbinding when not bound.
     */
    private boolean isBound;
    /**
     * The station and category waiting for the connection. A second playStation before the service
     * connects replaces them.
     */
    private Station pendingStation;
    private int pendingCategoryId;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            playerService = ((PlayerService.PlayerServiceBinder) binder).getPlayerService();
            onPlayerServiceConnected(playerService);
            // A copy, because a listener may remove itself when called.
            for (PlayerServiceConnectListener listener : new ArrayList<>(serviceConnectListeners)) {
                listener.onPlayerServiceConnected(playerService);
            }
            // The subclass and the listeners hear of the service before the waiting station starts
            // playing.
            if (pendingStation != null) {
                Station station = pendingStation;
                pendingStation = null;
                playerService.play(station, pendingCategoryId);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reached when the service's process dies. The binding itself remains, so isBound
            // stays true and the system may connect again later.
            disconnectPlayerService();
        }
    };

    /**
     * The resumed activity, or null when none is.
     */
    public static BaseActivity getActiveActivity() {
        return activeActivity;
    }

    public RadioAPIClient getRadioAPIClient() {
        return RadioApplication.radioAPIClient;
    }

    /**
     * Plays at once when the service is connected. Otherwise the service is started and bound, and
     * the station plays once it connects.
     */
    public void playStation(Station station, int categoryId) {
        if (playerService != null) {
            playerService.play(station, categoryId);
            return;
        }
        pendingStation = station;
        pendingCategoryId = categoryId;
        // While a bind is already under way, the station just waits for that connection.
        if (!isBound) {
            // Started as well as bound, so the service keeps running after onStop unbinds.
            startService(new Intent(this, PlayerService.class));
            bindToPlayerService();
        }
    }

    /**
     * A listener added while the service is connected is called at once.
     */
    public void addServiceConnectListener(PlayerServiceConnectListener listener) {
        serviceConnectListeners.add(listener);
        if (playerService != null) {
            listener.onPlayerServiceConnected(playerService);
        }
    }

    public void removeServiceConnectListener(PlayerServiceConnectListener listener) {
        serviceConnectListeners.remove(listener);
    }

    public void bindToPlayerServiceIfRunning() {
        if (PlayerService.isServiceRunning() && !isBound) {
            bindToPlayerService();
        }
    }

    private void bindToPlayerService() {
        // bindService returns false when the service cannot be bound. isBound then stays false and
        // the next call tries again.
        isBound = bindService(new Intent(this, PlayerService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    private void unbindFromPlayerService() {
        if (isBound) {
            isBound = false;
            unbindService(serviceConnection);
            // Unbinding brings no onServiceDisconnected, so the activity is told here.
            disconnectPlayerService();
        }
    }

    private void disconnectPlayerService() {
        // The null check makes a second disconnect do nothing, for example onStop after the
        // service has already died.
        if (playerService != null) {
            PlayerService service = playerService;
            playerService = null;
            onPlayerServiceDisconnected(service);
        }
    }

    public void onPlayerServiceConnected(PlayerService playerService) {
    }

    protected void onPlayerServiceDisconnected(PlayerService playerService) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE would create the service, so it is done only when the
        // service already runs.
        bindToPlayerServiceIfRunning();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activeActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (activeActivity == this) {
            activeActivity = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindFromPlayerService();
    }

    public interface PlayerServiceConnectListener {
        void onPlayerServiceConnected(PlayerService service);
    }
}
