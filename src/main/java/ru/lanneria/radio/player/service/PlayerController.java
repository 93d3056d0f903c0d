/*
 * Wraps a RadioPlayer for the playback service. Player events become PlayerWrapperListener
 * callbacks, station logos and album art are loaded with Picasso, the player's audio session id is
 * passed to the equalizer, and the alarm timer's questions about playback are answered. Player
 * callbacks are posted to the main looper; there they change the shared bitmap fields, and
 * updateMetadata sends out the station, the song and the best image available. play, playNext,
 * playPrevious and setStation run on AsyncTask's background executor, so they return before
 * playback starts. A nullable flag and volume muting link the wake-up alarm and the equalizer to
 * playback state changes.
 */
package ru.lanneria.radio.player.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.media.session.MediaButtonReceiver;

import com.synonex.alarmtimer.AlarmTimerController;
import com.synonex.equalizer.EQController;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.RadioPlusController;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.player.RadioPlayer;
import ru.lanneria.radio.player.StationManager;

public class PlayerController {
    /**
     * Artwork for the current song. It is cleared on every song or station change and is preferred
     * over the logo.
     */
    private Bitmap albumArtBitmap;
    /**
     * The poller that is running now, or null; each restart replaces it.
     */
    private Timer audioSessionIdPullTimer;
    private Bitmap stationLogoBitmap;

    /**
     * Both targets are set at declaration, before the constructor body runs. They are kept in
     * fields because Picasso holds targets only weakly, so a local target could be
     * garbage-collected before its callback fires.
     */
    private Target stationLogoTarget = initStationLogoTarget();
    private Target albumArtTarget = initAlbumArtTarget();
    private Context context;
    private Picasso picasso;
    private EQController eqController;
    private Bitmap placeholderBitmap;
    private final StationManager stationManager;
    private PlayerWrapperListener playerWrapperListener;
    private RadioPlayer radioPlayer;
    private Boolean isWakeUpPlayingStoppedByUser = null; // reset to null on every wake-up alarm state change,
                                                 // set to false once the alarm asks for the player state.

    PlayerController(Context context, RadioAPIClient radioAPIClient,
                     PlayerWrapperListener playerWrapperListener) {
        this.context = context;

        picasso = Picasso.get();
        // Fallback image used when neither the album art nor the logo has loaded.
        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_station_cover);
        stationManager = RadioApplication.stationManager;
        // Cover size is 70% of the screen width; 1080 px gives 756.
        radioPlayer = new RadioPlayer(context, radioAPIClient, (int) (context.getResources().getDisplayMetrics().widthPixels * 0.7));
        this.playerWrapperListener = playerWrapperListener;

        // The wrapper listener is assigned first, because these callbacks call it.
        radioPlayer.addListener(initRadioPlayerListener());
        radioPlayer.addPlaybackListener(initRadioPlayerPlaybackListener());

        eqController = EQController.Companion.getInstance();

        // Polling starts at construction so the equalizer can attach once the player reports a
        // session.
        startAudioSessionIdPuller();

        AlarmTimerController.Companion.getInstance().setListener(initAlertTimerListener());

        RadioPlusController.getInstance().addListener(()-> updateMetadata());
    }

    private Target initAlbumArtTarget() {
        return new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed load leaves albumArtBitmap unchanged, so the logo or the placeholder
                // stays in place.
                Log.d("PlayerController", e.getLocalizedMessage());
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Picasso delivers loads on the main thread, the same thread where the player
                // listeners' posts change these fields.
                albumArtBitmap = bitmap;
                updateMetadata();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
    }

    private AlarmTimerController.AlarmTimerListener initAlertTimerListener() {
        return new AlarmTimerController.AlarmTimerListener() {
            @Override
            public void onSleepTimerChangedState(boolean bTimerIsOn) {
                updateMetadata();
            }

            @Override
            public void onSleepTimerFire() {
                // Sleep-timer expiry goes through pause(), so it also sets the wake-up stop flag
                // once that flag is armed.
                pause();
            }

            @Override
            public void onWakeUpAlarmChangedState(AlarmTimerController.AlarmTimerWakeUpState state) {
                Map<String,String> mapInfo = new HashMap<>();
                mapInfo.put("state",state.getDescription());

                // A new alarm state forgets any earlier user stop until the alarm queries the
                // player again.
                isWakeUpPlayingStoppedByUser = null;
                updateMetadata();
            }

            @Override
            public void onWakeUpAlarmPlayingStandardRingtone() {
                pause();
            }

            // Is the player playing now?
            @Override
            public boolean provideInfoIsPlayerPlayingNow() {
                // The first query arms tracking, so that from then on pause() records a stop.
                if (isWakeUpPlayingStoppedByUser == null) {
                    isWakeUpPlayingStoppedByUser = false;
                }
                return (radioPlayer.getPlaybackState() == RadioPlayer.PLAYBACK_STATE_PLAYING);
            }

            // Was the player stopped by user?
            @Override
            public boolean provideInfoIsPlayerStoppedByUser() {
                // Until the alarm has queried, no stop is ever reported.
                if (isWakeUpPlayingStoppedByUser == null) {
                    return false;
                }
                return isWakeUpPlayingStoppedByUser.booleanValue();
            }

            // Return Intent which starts playing radio on wakeup.
            @Override
            public Intent provideIntentForWakeUpAlarm() {
                // An explicit ACTION_MEDIA_BUTTON broadcast to MediaButtonReceiver that carries a
                // key-down play event, so the alarm starts playback the same way a headset play
                // button would.
                Intent intentCmd = new Intent(Intent.ACTION_MEDIA_BUTTON);
                intentCmd.setClassName(context.getApplicationContext().getPackageName(), MediaButtonReceiver.class.getName());
                intentCmd.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, PlaybackStateCompat.toKeyCode(PlaybackStateCompat.ACTION_PLAY)));
                return intentCmd;
            }
        };
    }

    private RadioPlayer.Listener initRadioPlayerListener() {
        // Player events can arrive off the main thread. Posting them keeps the bitmap fields and
        // the Picasso calls on the main thread.
        return event -> new Handler(Looper.getMainLooper()).post(() -> {
            // Any player event, whatever its type, drops both images and restarts the logo load.
            // The updateMetadata call below publishes the placeholder until the logo arrives.
            stationLogoBitmap = null;
            albumArtBitmap = null;
            picasso.cancelRequest(stationLogoTarget);
            if (radioPlayer.getStation() != null
                    && !TextUtils.isEmpty(radioPlayer.getStation().coverLink)) {
                picasso.load(radioPlayer.getStation().coverLink)
                        .into(stationLogoTarget);
            }
            updateMetadata();
        });
    }

    private RadioPlayer.PlaybackListener initRadioPlayerPlaybackListener() {
        return new RadioPlayer.PlaybackListener() {
            @Override
            public void onCoverLinkChanged(long stationId, String cover) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Cancelling the earlier art request stops a slow earlier load from
                    // overwriting the art for the new song.
                    picasso.cancelRequest(albumArtTarget);
                    if (!TextUtils.isEmpty(cover)) {
                        picasso.load(cover).into(albumArtTarget);
                    }
                });
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Player states other than these three are not forwarded.
                    switch (playbackState) {
                        case RadioPlayer.PLAYBACK_STATE_PAUSED:
                            playerWrapperListener.onPlaybackStateChanged(PlaybackStateCompat.STATE_PAUSED);
                            break;
                        case RadioPlayer.PLAYBACK_STATE_PREPARING:
                            // Preparing can bring a new audio session, so the poller restarts to
                            // hand the new id to the equalizer.
                            startAudioSessionIdPuller();
                            if (eqController.isEnabled()) {
                                // With the equalizer on, output is muted while buffering and
                                // restored 500 ms after playing starts. With it off, volume is
                                // forced back to full.
                                setVolume(0);
                            } else {
                                setVolume(1f);
                            }
                            playerWrapperListener.onPlaybackStateChanged(PlaybackStateCompat.STATE_BUFFERING);
                            break;
                        case RadioPlayer.PLAYBACK_STATE_PLAYING:
                            playerWrapperListener.onPlaybackStateChanged(PlaybackStateCompat.STATE_PLAYING);
                            if (eqController.isEnabled() && getVolume()==0) {
                                // new Handler() binds to the looper of the current thread, which
                                // is the main one here because this runs inside the main-looper
                                // post.
                                new Handler().postDelayed(() -> setVolume(1f),500);
                            }
                            break;
                    }
                });


            }

            @Override
            public void onSongInfoChanged(long stationId, String songArtist, String songTitle) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The new song's art arrives later through onCoverLinkChanged; until then the
                    // logo or the placeholder is shown.
                    albumArtBitmap = null;
                    updateMetadata();
                });
            }
        };
    }

    private Target initStationLogoTarget() {
        return new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Log.d("PlayerController", e.getLocalizedMessage());
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                stationLogoBitmap = bitmap;
                updateMetadata();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {}
        };
    }

    private void onPlay(){
    }

    /**
     * Cancels any earlier poller, then polls every 100 ms from now on a Timer thread. It stops
     * once the equalizer accepts a non-zero session id, or at release, so a player that never
     * reports one keeps it running until then.
     */
    private void startAudioSessionIdPuller() {
        stopAudioSessionIdPuller();

        final Timer timer = new Timer();
        audioSessionIdPullTimer = timer;
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. A value of 0 means the player has no session yet, so
                // polling goes on.
                int audioSession = getAudioSessionId();
                if (audioSession != 0) {
                    Log.d("AUDIOSES", "audioSessionId=" + audioSession);
                    boolean isSessionIdSet = eqController.setAudioSessionId(audioSession);
                    if (isSessionIdSet) {
                        // Its own timer only: a restart may already have put a new one in the field.
                        timer.cancel();
                    }
                }
            }
        }, 0, 100);
    }

    private void stopAudioSessionIdPuller() {
        if (audioSessionIdPullTimer != null) {
            audioSessionIdPullTimer.cancel();
            audioSessionIdPullTimer = null;
        }
    }

    private void updateMetadata() {
        // Order of preference: album art, then station logo, then placeholder.
        Bitmap bitmap = albumArtBitmap != null
                ? albumArtBitmap
                : (stationLogoBitmap != null ? stationLogoBitmap : placeholderBitmap);

        playerWrapperListener.onSongInfoChanged(radioPlayer.getCategoryId(), radioPlayer.getStation(),
                radioPlayer.getSongTitle(), radioPlayer.getSongArtist(), bitmap);
    }

    public int getAudioSessionId() {
        return radioPlayer.getAudioSessionId();
    }

    public float getVolume() {
        // With no player the volume reads as 0.
        if (radioPlayer!=null){
            return radioPlayer.getVolume();
        }
        return 0;
    }

    public boolean isPlaying() {
        return radioPlayer.isPlaying();
    }

    public void pause() {
        radioPlayer.pause();

        // Records the stop only after the alarm has queried the player; before that, a pause
        // leaves the flag null.
        if (isWakeUpPlayingStoppedByUser != null) {
            isWakeUpPlayingStoppedByUser = true; // mark that playback was stopped by the user
        }
    }

    public void play(Station station, int categoryId) {
        AsyncTask.execute(() -> {
            // The selection is saved in the station manager before playing, so next and previous
            // walk this category's list.
            stationManager.setStationAndCategory(station.aid, categoryId);
            radioPlayer.play(station, categoryId);
            onPlay();
        });
    }

    public void playNext() {
        AsyncTask.execute(() -> {
            Integer currentPosition = stationManager.getStationPosition(radioPlayer.getStationId());
            // A null position means there is no category or the station is not in the list.
            // Example with 5 stations: from position 2 the next is 3; from position 4,
            // getStation(5) returns null and nothing plays.
            if (currentPosition == null || currentPosition >= stationManager.getCount()) return;
            Station station = stationManager.getStation(currentPosition + 1);
            if (station != null) {
                // Keeps the player's current category.
                radioPlayer.play(station, radioPlayer.getCategoryId());
                onPlay();
            }
        });
    }

    public void playPrevious() {
        AsyncTask.execute(() -> {
            Integer currentPosition = stationManager.getStationPosition(radioPlayer.getStationId());
            // There is nothing before the first station, at position 0.
            if (currentPosition == null || currentPosition <= 0) return;
            Station station = stationManager.getStation(currentPosition - 1);
            if (station != null) {
                radioPlayer.play(station, radioPlayer.getCategoryId());
                onPlay();
            }
        });
    }

    public void release() {
        // The poller stops first, so its timer thread no longer calls into the player once the
        // player is released.
        stopAudioSessionIdPuller();
        radioPlayer.release();
    }

    public void resume() {
        radioPlayer.resume();
        onPlay();
    }

    /**
     * Loads the station, then pauses, leaving it selected but not playing. Unlike play, it does
     * not write the selection to the station manager.
     */
    public void setStation(Station station, int categoryId) {
        AsyncTask.execute(() -> {
            radioPlayer.play(station, categoryId);
            onPlay();
            radioPlayer.pause();
        });
    }

    public void setVolume(float volume) {
        if (radioPlayer!=null) {
            radioPlayer.setVolume(volume);
        }
    }

    /**
     * onPlaybackStateChanged receives PlaybackStateCompat constants (PAUSED, BUFFERING or
     * PLAYING), always on the main thread. onSongInfoChanged receives the image chosen by
     * updateMetadata.
     */
    public interface PlayerWrapperListener {
        void onPlaybackStateChanged(int playbackState);
        void onSongInfoChanged(int categoryId, Station station, String songTitle,
                               String songArtist, Bitmap albumArt);
    }
}
