/*
 * Application subclass whose onCreate fills the static fields read elsewhere. It sets up, in
 * order, the image loader, the equalizer and alarm controllers, the API client and the station
 * manager.
 */
package ru.lanneria.radio;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;
import com.synonex.alarmtimer.AlarmTimerController;
import com.synonex.equalizer.EQController;

import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.player.StationManager;

/**
 * Builds the app-wide objects once, on the main thread, before any activity, service or fragment
 * exists: their field initialisers read these static fields.
 */
public class RadioApplication extends Application {

    /**
     * Static, so they live as long as the process and stay null until onCreate has run.
     */
    public static Context appContext;
    public static RadioAPIClient radioAPIClient;
    public static StationManager stationManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, because every later step is given this context.
        appContext = getApplicationContext();

        // Picasso.get() serves this instance from here on.
        Picasso.setSingletonInstance(new Picasso.Builder(appContext).build());

        // Both controllers make their Handlers here, on the main thread; getInstance() throws
        // until init has run.
        EQController.Companion.init(appContext);
        AlarmTimerController.Companion.init(appContext);

        // Connects at once and reaches the provider ru.lanneria.radio.data.
        radioAPIClient = new RadioAPIClient(appContext);
        stationManager = new StationManager(appContext);
    }
}
