/*
 * Keeps a media-style notification in step with the radio player and moves the service into and
 * out of the foreground. The constructor registers player listeners, requests audio focus and
 * activates a media session, and release undoes all three. Player events set the playback state,
 * reload covers or switch the foreground state. Picasso cover loads fill currentCover (song) or
 * defaultCover (station cover or bundled logo) and then rebuild the notification through update.
 * processIntent handles the play and pause actions the notification sends back to the service, as
 * well as media-button intents.
 */
package ru.lanneria.radio.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.RadioPlusController;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.models.player.RadioPlayer;

class ForegroundManager {

    private static final String TAG = ForegroundManager.class.getSimpleName();

    /**
     * The same id is used both to create the channel on API 26+ and to build every notification,
     * so the two must match.
     */
    private final static String CHANNEL_ID = "media_playback_channel";
    private final static String EXTRA_STATION = "station";
    /**
     * ACTION_PLAY and ACTION_PAUSE travel on the notification button's service intent and are
     * matched again in processIntent.
     */
    private final static String ACTION_PLAY = "ru.lanneria.radio.action.PLAY";
    private final static String EXTRA_CATEGORY_ID = "categoryId";
    private final static String ACTION_PAUSE = "ru.lanneria.radio.action.PAUSE";
    /**
     * startForeground and update both use this id, so each rebuild replaces the one notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 26;

    private final RadioService radioService;
    private final RadioPlayer radioPlayer;
    private final Picasso picasso;
    private final NotificationManager notificationManager;
    private final MediaSessionCompat mMediaSessionCompat;
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener afChangeListener;

    /**
     * The song cover, preferred for the large icon; null while there is none or it is loading.
     */
    private Bitmap currentCover;
    /**
     * Used when currentCover is null: the station cover, or the bundled logo if the station has
     * none. Both covers may be null at once, and then no large icon is set.
     */
    private Bitmap defaultCover;

    private final RadioPlayer.Listener radioPlayerListener = new RadioPlayer.Listener() {
        @Override
        public void onStationChanged(long stationId) {
            // Clearing both makes the else-if test in requestCover true, so a new station's cover
            // is loaded even when the song has no cover.
            currentCover = null;
            defaultCover = null;
            requestCover();
        }
    };

    private final RadioPlayer.PlaybackListener playbackListener = new RadioPlayer.PlaybackListener() {
        @Override
        public void onCoverLinkChanged(String coverLink) {
            requestCover();
        }

        @Override
        public void onSongInfoChanged(String artist, String title) {
            // Position unknown, speed 1. The playback state is set before the notification is
            // rebuilt with the new song text.
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1)
                    .build();
            mMediaSessionCompat.setPlaybackState(state);
            update();
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Playing and preparing put the service in the foreground. Paused leaves it but keeps the
            // notification and refreshes it. Other values change nothing.
            switch (state) {
                case RadioPlayer.PLAYBACK_STATE_PLAYING:
                case RadioPlayer.PLAYBACK_STATE_PREPARING:
                    startForeground();
                    break;
                case RadioPlayer.PLAYBACK_STATE_PAUSED:
                    stopForeground();
                    update();
                    break;
            }
        }
    };

    /**
     * Kept in fields because Picasso holds a Target only weakly; a local target could be collected
     * before the bitmap arrives.
     */
    private final Target songCoverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            currentCover = bitmap;
            update();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // Fallback order: song cover, then station cover link, then the bundled logo.
            currentCover = null;
            if (!TextUtils.isEmpty(radioPlayer.getStation().coverLink)) {
                picasso.load(radioPlayer.getStation().coverLink).into(stationCoverTarget);
            } else {
                defaultCover = BitmapFactory.decodeResource(radioService.getResources(), R.drawable.bg_list_station_logo);
                update();
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    private final Target stationCoverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Only defaultCover is set, so a song cover that arrives later still takes precedence.
            defaultCover = bitmap;
            update();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            defaultCover = BitmapFactory.decodeResource(radioService.getResources(), R.drawable.bg_list_station_logo);
            update();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public ForegroundManager(RadioService radioService) {
        this.radioService = radioService;
        radioPlayer = radioService.getRadioPlayer();
        radioPlayer.addListener(radioPlayerListener);
        radioPlayer.addPlaybackListener(playbackListener);
        picasso = Picasso.with(radioService);
        notificationManager = (NotificationManager) radioService.getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = ((AudioManager) radioService.getSystemService(Context.AUDIO_SERVICE));
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
            }
        };
        // Focus is requested once for the manager's lifetime and abandoned in release; the empty
        // listener takes no action on focus changes.
        audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        ComponentName mediaButtonReceiver = new ComponentName(radioService.getPackageName(), MediaButtonReceiver.class.getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mediaButtonReceiver);
        // mMediaSessionCompat must be active when startForeground invokes
        mMediaSessionCompat = new MediaSessionCompat(radioService, "RadioSession", mediaButtonReceiver, null);
        // The media session's token is attached to every notification's MediaStyle in
        // getNotificationBuilder.
        mMediaSessionCompat.setActive(true);
    }

    /**
     * Runs on every notification build on API 26+; creating a channel whose id already exists does
     * not add a second one.
     */
    @RequiresApi(26)
    private void createChannel() {
        NotificationManager mNotificationManager = (NotificationManager) RadioApplication.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id of the channel.
        String id = CHANNEL_ID;
        // The user-visible name of the channel.
        CharSequence name = "Media playback";
        // The user-visible description of the channel.
        String description = "Media playback controls";
        // Low importance shows the notification without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        // Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        // Public visibility lets the full notification appear on the lock screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mNotificationManager.createNotificationChannel(mChannel);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        String title = RadioApplication.appContext.getString(R.string.app_name);
        Station station = radioPlayer.getStation();
        if (station != null) {
            title = station.title;
        }
        // The song line appears only with Radio Plus, and only when both parts are set: artist "A"
        // and title "B" give "A - B", and a missing title gives "". Without Radio Plus the line is
        // always the upgrade prompt.
        String text = "";
        if (RadioPlusController.getInstance().isPurchased()) {
            if (!TextUtils.isEmpty(radioPlayer.getSongArtist()) && !TextUtils.isEmpty(radioPlayer.getSongTitle())) {
                text = String.format("%s - %s", radioPlayer.getSongArtist(), radioPlayer.getSongTitle());
            }
        } else {
            text = RadioApplication.appContext.getString(R.string.turn_on_radio_plus);
        }
        Intent intent = PlayerActivity.getStartingIntent(radioService, radioPlayer.getCategoryId(), radioPlayer.getStation());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each rebuild.
        PendingIntent pendingIntent = PendingIntent.getActivity(radioService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int actionIcon;
        String actionTitle;
        String actionIntentAction;
        Intent actionIntent = new Intent(radioService, RadioService.class);
        // One toggle button. While paused, it carries the station and category so the service can
        // start playback again from the intent alone.
        if (radioPlayer.isPlaying()) {
            actionIntentAction = ACTION_PAUSE;
            actionIcon = android.R.drawable.ic_media_pause;
            actionTitle = radioService.getString(R.string.pause);
        } else {
            actionIntentAction = ACTION_PLAY;
            actionIcon = android.R.drawable.ic_media_play;
            actionTitle = radioService.getString(R.string.play);
            actionIntent.putExtra(EXTRA_STATION, radioPlayer.getStation());
            actionIntent.putExtra(EXTRA_CATEGORY_ID, radioPlayer.getCategoryId());
        }
        actionIntent.setAction(actionIntentAction);
        // Play and pause intents differ in action, so they are separate PendingIntents even though
        // both use request code 0.
        PendingIntent actionPendingIntent = PendingIntent.getService(radioService, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
        }
        // Compact view shows action 0, the only action added, which is play/pause. The cancel
        // button sends a media-button ACTION_STOP.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(radioService, CHANNEL_ID)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSessionCompat.getSessionToken())
                        .setShowActionsInCompactView(0)
                        .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(radioService, PlaybackStateCompat.ACTION_STOP)))
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setWhen(0)
                .addAction(actionIcon, actionTitle, actionPendingIntent);

        // The song cover wins over the station cover.
        if (currentCover != null) {
            builder.setLargeIcon(currentCover);
        } else {
            builder.setLargeIcon(defaultCover);
        }

        return builder;
    }

    /**
     * With a song cover link, any pending song load is cancelled and the new one starts. Without
     * one, the station cover is reloaded only when no default cover exists yet or a song cover is
     * showing. For example, on the same station with defaultCover set and currentCover null,
     * nothing is requested.
     */
    private void requestCover() {
        if (!TextUtils.isEmpty(radioPlayer.getSongCoverLink())) {
            picasso.cancelRequest(songCoverTarget);
            picasso.load(radioPlayer.getSongCoverLink()).into(songCoverTarget);
        } else if (defaultCover == null || currentCover != null) {
            // A song without a cover shows the station cover, not the previous song's.
            currentCover = null;
            picasso.cancelRequest(songCoverTarget);
            if (radioPlayer.getStation() != null  && !TextUtils.isEmpty(radioPlayer.getStation().coverLink)) {
                picasso.cancelRequest(stationCoverTarget);
                picasso.load(radioPlayer.getStation().coverLink).into(stationCoverTarget);
            } else {
                defaultCover = BitmapFactory.decodeResource(radioService.getResources(), R.drawable.bg_list_station_logo);
                update();
            }
        }
    }

    private void startForeground() {
        Log.d(TAG, "Starting foreground");
        // The notification is posted at once with the covers already held. requestCover then calls
        // update when a new bitmap arrives.
        radioService.startForeground(NOTIFICATION_ID, getNotificationBuilder().build());
        requestCover();
    }

    private void stopForeground() {
        Log.d(TAG, "Stopping foreground");
        // Passing false leaves the notification in place. Cancelling both loads keeps late bitmaps
        // from calling update after pausing.
        radioService.stopForeground(false);
        picasso.cancelRequest(stationCoverTarget);
        picasso.cancelRequest(songCoverTarget);
    }

    private void update() {
        notificationManager.notify(NOTIFICATION_ID, getNotificationBuilder().build());
    }

    public void processIntent(Intent intent) {
        // Runs for every intent, pause included, before the action is handled.
        startForeground();
        if (ACTION_PLAY.equals(intent.getAction())) {
            final Station station = intent.getParcelableExtra(EXTRA_STATION);
            // If the category extra is missing, -1000 is passed.
            radioPlayer.play(station, intent.getIntExtra(EXTRA_CATEGORY_ID, -1000));
        } else if (ACTION_PAUSE.equals(intent.getAction())) {
            radioPlayer.pause();
            // Unlike a pause reported by the player, this also stops the service; the notification
            // stays and is refreshed.
            radioService.stopForeground(false);
            radioService.stopSelf();
            update();
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // HEADSETHOOK, PAUSE and STOP only pause, PLAY only resumes, and PLAY_PAUSE toggles.
            // Each check avoids repeating the current state, and other key codes are ignored.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (!radioPlayer.isPlaying())
                        radioPlayer.resume();
                    break;
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    if (radioPlayer.isPlaying())
                        radioPlayer.pause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    if (radioPlayer.isPlaying())
                        radioPlayer.pause();
                    else
                        radioPlayer.resume();
                    break;
            }
        }
    }

    /**
     * Unregisters from the player, gives up audio focus and releases the media session. After this
     * the manager must not be used.
     */
    public void release() {
        // Dropping the bitmaps releases them for collection before the session is released.
        currentCover = null;
        defaultCover = null;
        radioPlayer.removeListener(radioPlayerListener);
        radioPlayer.removePlaybackListener(playbackListener);
        audioManager.abandonAudioFocus(afChangeListener);
        mMediaSessionCompat.release();
    }

}
