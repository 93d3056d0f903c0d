/*
 * Runs radio playback as an Android service. A MediaSessionCompat receives transport controls, a
 * PlayerController does the streaming, and the service holds audio focus plus a receiver for the
 * becoming-noisy broadcast. Session callbacks, the focus listener, the noisy receiver and bound
 * clients all go through pausePlayer, resumePlayer, stopPlayer or play. Each of these publishes a
 * PlaybackStateCompat and passes the state to setCurrentPlayerState, which refreshes the
 * notification and foreground status only when the state changes. The player reports its own state
 * and song info back through a listener that feeds the same path, and onCreate must run first
 * because it builds the session, audio manager and player.
 */
package ru.lanneria.radio.player.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.session.MediaButtonReceiver;

import ru.lanneria.radio.R;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.activities.BaseActivity;
import ru.lanneria.radio.activities.PlayerActivity;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;

/**
 * PlayerService class implements android.app.Service class.
 * This class is responsible for playing audio.
 * And also for providing an access to player for other classes.
 * isServiceRunning variable allows checking whether the Service is created.
 *
 */
public final class PlayerService extends Service {
	/**
	 * Volume used while another app holds duckable transient focus; minimizeVolume lowers to it
	 * only from a louder level.
	 */
	private static final float DUCK_VOLUME_LEVEL                        = 0.20f;
	/**
	 * Static so other classes can check whether an instance exists without binding; set true at
	 * the end of onCreate and false in onDestroy.
	 */
	private static boolean isServiceRunning                             = false;
	private static final String TAG                                     = PlayerService.class.getSimpleName();
	
	/**
	 * Extra metadata keys; updateMetadata stores the category and station ids under them as longs.
	 */
	public static String METADATA_KEY_CATEGORY_ID                       = "METADATA_KEY_CATEGORY_ID";
	public static String METADATA_KEY_STATION_ID                        = "METADATA_KEY_STATION_ID";
	
	// ID for the Foreground Service Notification
	private final int NOTIFICATION_ID                                   = 404;
	private final String NOTIFICATION_DEFAULT_CHANNEL_ID                = "radio_playback_channel";
	
	/**
	 * One builder is reused for every update, so a key keeps its last value until overwritten;
	 * updateMetadata writes all six keys each call.
	 */
	private final MediaMetadataCompat.Builder metadataBuilder           = new MediaMetadataCompat.Builder();
	/**
	 * The allowed actions are set once here; every later setState on this builder changes only
	 * state, position and speed.
	 */
	private final PlaybackStateCompat.Builder stateBuilder              = initPlaybackStateBuilder();
	private final MediaSessionCompat.Callback mediaSessionCallback      = initMediaSessionCallback();
	/**
	 * Built at construction, before onCreate, so the API 26+ focus request and the legacy request
	 * and abandon calls all use this same listener instance.
	 */
	private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = initOnAudioFocusChangeListener();

	/**
	 * Non-null exactly while the noisy receiver is registered; every register site checks it and
	 * every unregister site clears it, so it is never registered twice.
	 */
	private BroadcastReceiver becomingNoisyReceiver                     = null;
	private AudioManager audioManager                                   = null;
	/**
	 * Built only on API 26 and above; older versions use the listener-based focus calls instead.
	 */
	private AudioFocusRequest audioFocusRequest                         = null;
	/**
	 * True from a focus request until it is refused or abandoned; play skips requesting again
	 * while it is set, and stopPlayer abandons only when it is set.
	 */
	private boolean audioFocusRequested                                 = false;
	
	private PlayerController player                                     = null;
	private MediaSessionCompat mediaSession                             = null;
	
	/**
	 * Last state accepted by setCurrentPlayerState; also used to build the notification in
	 * onStartCommand and after song info changes.
	 */
	private int currentPlayerState                                      = PlaybackStateCompat.STATE_NONE;

	private RadioAPIClient radioAPIClient                               = RadioApplication.radioAPIClient;
	/**
	 * Set by onCreate when a saved station is restored, so the next play call only loads that
	 * station and pauses; play clears it.
	 */
	private boolean pauseImmediatelyAfterPlay;
	/**
	 * Volume before ducking; 0 means nothing is saved.
	 */
	private float savedVolumeLevel;
	/**
	 * Starts true, so a focus gain before anything has played does not resume playback.
	 */
	private boolean isStoppedByUser = true;

	private Notification getNotification(@PlaybackStateCompat.State int playbackState) {
		return NotificationUtility.createNotification(
				this, mediaSession, playbackState, NOTIFICATION_DEFAULT_CHANNEL_ID);
	}

	private AudioAttributes initAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	@RequiresApi(Build.VERSION_CODES.O)
	private AudioFocusRequest initAudioFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
				.setOnAudioFocusChangeListener(audioFocusChangeListener)
				.setAcceptsDelayedFocusGain(false)
				.setWillPauseWhenDucked(false)
				.setAudioAttributes(initAudioAttributes())
				.build();
	}
	
	/**
	 * A new receiver is built for each registration; on becoming noisy it pauses and marks the
	 * pause as user-level, so a later focus gain does not restart sound.
	 */
	private BroadcastReceiver initBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
					pausePlayer();
					isStoppedByUser = true;
				}
			}
		};
	}
	
	/**
	 * Play and skip mark playback as wanted, pause and stop mark it as not wanted; the flag is
	 * what the focus listener reads on gain.
	 */
	private MediaSessionCompat.Callback initMediaSessionCallback() {
		return new MediaSessionCompat.Callback() {
			@Override
			public void onPause() {
				PlayerService.this.pausePlayer();
				isStoppedByUser = true;
			}
			
			@Override
			public void onPlay() {
				PlayerService.this.resumePlayer();
				isStoppedByUser = false;
			}
			
			@Override
			public void onSkipToNext() {
				PlayerService.this.playNext();
				isStoppedByUser = false;
			}
			
			@Override
			public void onSkipToPrevious() {
				PlayerService.this.playPrevious();
				isStoppedByUser = false;
			}

			@Override
			public void onStop() {
				PlayerService.this.stopPlayer();
				isStoppedByUser = true;
			}
		};
	}
	
	private AudioManager.OnAudioFocusChangeListener initOnAudioFocusChangeListener() {
		// Gain restores a ducked volume and resumes only if the last pause was not user-level;
		// permanent loss stops the service and abandons focus; duckable loss lowers the volume;
		// any other value, such as transient loss, pauses without touching isStoppedByUser, so the
		// next gain resumes.
		return focus -> {
			Log.d(TAG, "AudioManager.OnAudioFocusChange focus:" + focus);
			switch (focus) {
				case AudioManager.AUDIOFOCUS_GAIN:
					restoreVolumeIfNeeded();
					if (!isStoppedByUser) resumePlayer();
					break;
				case AudioManager.AUDIOFOCUS_LOSS:
					stopPlayer();
					break;
				case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
					minimizeVolume();
					break;
				default:
					pausePlayer();
					break;
			}
		};
	}

	private PlaybackStateCompat.Builder initPlaybackStateBuilder() {
		return new PlaybackStateCompat.Builder()
				.setActions(PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
						| 	PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
						| PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
	}
	
	/**
	 * Connects PlayerController back to the service; after stopAndClose nulls the session, state
	 * reports are dropped.
	 */
	private PlayerController.PlayerWrapperListener initPlayerWrapperListener() {
		return new PlayerController.PlayerWrapperListener() {
			@Override
			public void onPlaybackStateChanged(@PlaybackStateCompat.State int state) {
				Log.d(TAG, "PlayerController.onPlaybackStateChanged state:" + state);
				if (mediaSession != null) {
					mediaSession.setPlaybackState(stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build());
					setCurrentPlayerState(state);
				}
			}
			
			@Override
			public void onSongInfoChanged(int categoryID, Station station, String songName, String artistName, Bitmap albumArt) {
				// The listener receives song then artist, while updateMetadata takes artist then
				// song, so the arguments are swapped here to match.
				updateMetadata(categoryID, station, artistName, songName, albumArt);
				// Refreshes with the unchanged current state so the notification shows the new
				// song even though setCurrentPlayerState would skip it.
				refreshNotificationAndForegroundStatus(currentPlayerState);
			}
		};
	}

	public static boolean isServiceRunning() {
		return isServiceRunning;
	}

	/**
	 * For example, volume 1.0 is above 0.2, so 1.0 is saved and 0.2 set; at 0.2 or lower nothing
	 * is saved and a later gain leaves the volume alone.
	 */
	private void minimizeVolume() {
		float volumeLevel = player.getVolume();
		if (volumeLevel > DUCK_VOLUME_LEVEL) {
			savedVolumeLevel = player.getVolume();
			player.setVolume(DUCK_VOLUME_LEVEL);
		}
	}

	/**
	 * Called after onCreate has set isServiceRunning, so the active activity is told only once the
	 * flag reads true.
	 */
	private void notifyActivity() {
		BaseActivity activity = BaseActivity.getActiveActivity();
		if (activity != null) {
			activity.bindToPlayerServiceIfRunning();
		}
	}
	
	/**
	 * The player and receiver are touched only while playing, but the paused state, at speed 0, is
	 * published in every case.
	 */
	private void pausePlayer() {
		if (player.isPlaying()) {
			player.pause();
			if (becomingNoisyReceiver != null) {
				try {
					unregisterReceiver(becomingNoisyReceiver);
				}
				catch (Exception e) {}
				finally {
					becomingNoisyReceiver = null;
				}
			}
		}
		
		mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED,
				PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).build());
		setCurrentPlayerState(PlaybackStateCompat.STATE_PAUSED);
	}
	
	private void playNext() {
		player.playNext();
	}
	
	private void playPrevious() {
		player.playPrevious();
	}
	
	/**
	 * Playing, buffering and connecting keep the service in the foreground; paused posts the
	 * notification and leaves the foreground while keeping it shown; stopped, none and other
	 * states leave the foreground and remove it.
	 */
	private void refreshNotificationAndForegroundStatus(@PlaybackStateCompat.State int playbackState) {
		switch (playbackState) {
			case PlaybackStateCompat.STATE_PLAYING:
			case PlaybackStateCompat.STATE_BUFFERING:
			case PlaybackStateCompat.STATE_CONNECTING:
				startForeground(NOTIFICATION_ID, getNotification(playbackState));
				Log.d(TAG, "startForeground");
				break;
			case PlaybackStateCompat.STATE_PAUSED:
				NotificationManagerCompat.from(PlayerService.this).notify(
						NOTIFICATION_ID, getNotification(playbackState));
				stopForeground(false);
				Log.d(TAG, "stopForeground removeNotification:" + false);
				break;
			default:
				stopForeground(true);
				Log.d(TAG, "stopForeground removeNotification:" + true);
		}
	}

	/**
	 * For example, saved 1.0 with current 0.2 sets 1.0 and clears the saved value; if saved equals
	 * current, the saved value stays.
	 */
	private void restoreVolumeIfNeeded() {
		// Only restore when the volume was actually ducked before
		if (savedVolumeLevel > 0f && savedVolumeLevel != player.getVolume()) {
			player.setVolume(savedVolumeLevel);
			savedVolumeLevel = 0f;
		}
	}
	
	/**
	 * Re-registers the noisy receiver if needed and publishes buffering; later states come from
	 * the player listener.
	 */
	private void resumePlayer () {
		if (!player.isPlaying ()) {
			player.resume();
			if (becomingNoisyReceiver == null) {
				becomingNoisyReceiver = initBroadcastReceiver();
				registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			}
			
			mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING,
					PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
			setCurrentPlayerState(PlaybackStateCompat.STATE_BUFFERING);
		}
	}
	
	/**
	 * Uses the player created in onCreate, so bound clients may call it only after onCreate.
	 */
	public int getAudioSessionId () {
		return player.getAudioSessionId();
	}
	
	/**
	 * Uses the session that stopAndClose sets to null, so it is meant for use before stopAndClose.
	 */
	public MediaSessionCompat.Token getMediaSessionToken() {
		return mediaSession.getSessionToken();
	}
	
	public RadioAPIClient getRadioAPIClient() {
		return radioAPIClient;
	}
	
	/**
	 * Skips equal states, so repeated pause or buffering reports do not rebuild the notification.
	 */
	private void setCurrentPlayerState(@PlaybackStateCompat.State int currentPlayerState) {
		if (this.currentPlayerState != currentPlayerState) {
			this.currentPlayerState = currentPlayerState;
			refreshNotificationAndForegroundStatus(currentPlayerState);
		}
	}
	
	/**
	 * Focus is abandoned once, the session is deactivated, and the stopped state takes the default
	 * branch in refreshNotificationAndForegroundStatus, which leaves the foreground and removes
	 * the notification before stopSelf.
	 */
	private void stopPlayer () {
		if (player.isPlaying ()) {
			player.pause();
		}
		// Also when nothing plays: a station restored paused registered the receiver in play().
		if (becomingNoisyReceiver != null) {
			try {
				unregisterReceiver(becomingNoisyReceiver);
			}
			catch (Exception e) {}
			finally {
				becomingNoisyReceiver = null;
			}
		}

		if (audioFocusRequested) {
			audioFocusRequested = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				audioManager.abandonAudioFocusRequest(audioFocusRequest);
			} else {
				audioManager.abandonAudioFocus(audioFocusChangeListener);
			}
		}

		mediaSession.setActive(false);
		mediaSession.setPlaybackState(stateBuilder.setState(
				PlaybackStateCompat.STATE_STOPPED,
				PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0).build());
		setCurrentPlayerState(PlaybackStateCompat.STATE_STOPPED);
		this.stopSelf();
	}
	
	/**
	 * A null station stores id 0 and a null album; a null art, artist or title is written as well,
	 * replacing the previous values.
	 */
	private void updateMetadata (int categoryID, Station station, String artistName, String songName, Bitmap albumArt) {
		metadataBuilder
				.putLong(METADATA_KEY_CATEGORY_ID, categoryID)
				.putLong(METADATA_KEY_STATION_ID, station != null ? station.aid : 0)
				.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, station != null ? station.title : null)
				.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, albumArt);
		
		metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistName)
				.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songName);
		
		// all other changes made on metadataBuilder above are applied
		if (mediaSession != null) mediaSession.setMetadata(metadataBuilder.build());
	}

	/**
	 * Each bind gets a new binder that hands out this instance directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new PlayerServiceBinder();
	}
	
	/**
	 * Gives bound clients direct access to this service instance.
	 */
	public class PlayerServiceBinder extends Binder {
		public PlayerService getPlayerService () {
			return PlayerService.this;
		}
	}
	
	@Override
	public void onCreate () {
		super.onCreate();
		
		Log.d(TAG, "onCreate");
		
		// Create notification channel and audio focus request
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel is created before anything builds a notification on API 26 and above.
			NotificationUtility.createNotificationChannel(this, NOTIFICATION_DEFAULT_CHANNEL_ID, getResources().getString(R.string.notification_channel_name));
			audioFocusRequest = initAudioFocusRequest();
		}

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
		mediaSession = new MediaSessionCompat(this, "PlayerService");
		mediaSession.setCallback(mediaSessionCallback);
		Intent activityIntent = new Intent(getApplicationContext(), PlayerActivity.class);
		// Tapping the session, as in the notification, opens PlayerActivity.
		mediaSession.setSessionActivity(
				PendingIntent.getActivity(
						getApplicationContext(), 0, activityIntent, 0));
		// Media button broadcasts go to MediaButtonReceiver, which delivers them to
		// onStartCommand.
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null,
				getApplicationContext(), MediaButtonReceiver.class);
		mediaSession.setMediaButtonReceiver(
				PendingIntent.getBroadcast(
						getApplicationContext(), 0, mediaButtonIntent, 0));

		// Initialize Player Wrapper
		player = new PlayerController(this, radioAPIClient, initPlayerWrapperListener());
		
		// Player Preparation
		if (RadioApplication.stationManager.hasSavedCategoryAndStation()) {
			// Set before play so the restored station is loaded but left paused.
			this.pauseImmediatelyAfterPlay = true;
			Log.d(TAG, "restoring last saved station");
			this.play(
					RadioApplication.stationManager.getStationWithId(RadioApplication.stationManager.getStationId()),
					RadioApplication.stationManager.getCategoryId());
		}

		PlayerService.isServiceRunning = true;
		
		notifyActivity();
	}

	/**
	 * Releases the session only if stopAndClose has not already done so.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Release resources
		if (mediaSession != null) {
			mediaSession.release();
		}
		
		player.release();
		
		// Set Service Status
		PlayerService.isServiceRunning = false;
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		// Start as Foreground Service!
		Log.d(TAG, "onStartCommand");
		// Enters the foreground on every start command, using the current state for the
		// notification.
		startForeground(NOTIFICATION_ID, getNotification(currentPlayerState));
		Log.d(TAG, "startForeground");
		// Call this method to process any incoming action intents.
		MediaButtonReceiver.handleIntent(mediaSession, intent);
		
		// Returns the default start mode from Service.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * When nothing is playing, it records the station, starts the service so it runs outside any
	 * binding, requests focus and registers the noisy receiver; a refused request returns before
	 * any state change. When already playing, it switches station directly.
	 */
	public void play(Station station, int categoryID) {
		// If Player is not playing then start a new Service and initialize BroadcastReceiver, AudioFocus.
		if (!player.isPlaying()) {
			updateMetadata(categoryID, station, null, null, null);
			
			// Start Service!
			try {
				// Any failure to start is logged and playback setup continues.
				startService(new Intent(getApplicationContext(), PlayerService.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Gain audio focus
			if (!audioFocusRequested) {
				audioFocusRequested = true;

				int audioFocusResult;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					audioFocusResult = audioManager.requestAudioFocus(audioFocusRequest);
				} else {
					audioFocusResult = audioManager.requestAudioFocus(audioFocusChangeListener,
							AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				}

				// Clearing the flag lets the next play call request focus again.
				if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					audioFocusRequested = false;
					return;
				}
			}

			// Set mediaSession active
			mediaSession.setActive(true);

			// Start listening for the "audio becoming noisy" broadcast
			if (becomingNoisyReceiver == null) {
				becomingNoisyReceiver = initBroadcastReceiver();
				registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
			}
		}
		
		// Update Playback State
		mediaSession.setPlaybackState(stateBuilder.setState(
				PlaybackStateCompat.STATE_BUFFERING,
				PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
		setCurrentPlayerState(PlaybackStateCompat.STATE_BUFFERING);

		// A restored station is only prepared and stays paused
		if (pauseImmediatelyAfterPlay) {
			pauseImmediatelyAfterPlay = false;
			player.setStation(station, categoryID);
			this.pausePlayer();
		} else {
			player.play(station, categoryID);
			// Only a real start counts as wanted playback for focus gains.
			isStoppedByUser = false;
		}
	}

	/**
	 * Unlike stopPlayer, it also publishes STATE_NONE, detaches media buttons and releases the
	 * session.
	 */
	public void stopAndClose() {
		// Stops player and its service
		stopPlayer();

		// Release mediaSession
		mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_NONE,
				PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1).build());
		// Deactivate session
		mediaSession.setActive(false);
		try {
			mediaSession.setMediaButtonReceiver(null);
		} catch (Exception ignored) {}
		mediaSession.release();
		// Setting the session to null makes the listener skip later state reports and stops
		// onDestroy from releasing it again.
		mediaSession = null;
		stopForeground(true);
		stopSelf();
	}
}
