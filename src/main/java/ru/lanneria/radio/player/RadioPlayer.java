/*
 * Links station selection to playback. play starts the MediaPlayerWrapper on a station's links,
 * tells the API client that playback started or stopped, and passes wrapper state changes on to
 * PlaybackListeners. Song info comes from ICY stream titles or from server Metadata notifications.
 * After the first server notification, stream titles are ignored until the station changes. Each
 * new artist and title pair is cleaned, capitalised and announced, then a cover link is requested
 * from the iTunes loader and announced on the main thread. Station changes go to a separate
 * Listener list.
 */
package ru.lanneria.radio.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedList;

import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.apiclient.RadioAPIClient;
import ru.lanneria.radio.network.apiclient.RadioAPIConnection;
import ru.lanneria.radio.network.util.ITunesCoverUrlLoader;
import ru.lanneria.radio.utility.StringUtility;

public class RadioPlayer {
	/**
	 * Same values as the wrapper's states, so wrapper statuses pass through unchanged.
	 */
	public static final int PLAYBACK_STATE_PAUSED = MediaPlayerWrapper.STATE_PAUSED;
	public static final int PLAYBACK_STATE_PLAYING = MediaPlayerWrapper.STATE_PLAYING;
	public static final int PLAYBACK_STATE_PREPARING = MediaPlayerWrapper.STATE_PREPARING;

	private final RadioAPIClient radioAPIClient;
	private final LinkedList<Listener> listeners;
	private final LinkedList<PlaybackListener> playbackListeners;
	private final MediaPlayerWrapper mediaPlayerWrapper;
	private final ITunesCoverUrlLoader iTunesCoverUrlLoader;

	private int categoryId;
	private String songArtist;
	private String songTitle;
	private String songCoverLink;
	private Station station;
	/**
	 * Set on the first station change and never cleared, so pause still reports to the server even
	 * when the wrapper says it is not playing.
	 */
	private boolean playingCalled = false;
	/**
	 * Set once a server Metadata notification arrives, and reset only when the station changes.
	 */
	private boolean ignoreInStreamMetadata = false;

	/**
	 * These run before the constructor body, so mediaPlayerListener already exists when it is
	 * handed to the wrapper.
	 */
	private final RadioAPIConnection.ServerNotificationListener serverNotificationListener = initServerNotificationListener();
	private final MediaPlayerWrapper.Listener mediaPlayerListener = initMediaPlayerListener();
	private final ITunesCoverUrlLoader.Listener iTunesCoverHelperListener = initITunesCoverHelperListener();

	public RadioPlayer(Context context, RadioAPIClient radioAPIClient, int coverSize) {
		listeners = new LinkedList<>();
		playbackListeners = new LinkedList<>();

		this.radioAPIClient = radioAPIClient;

		mediaPlayerWrapper = new MediaPlayerWrapper(context, mediaPlayerListener);
		iTunesCoverUrlLoader = new ITunesCoverUrlLoader(iTunesCoverHelperListener, coverSize);
	}

	private ITunesCoverUrlLoader.Listener initITunesCoverHelperListener() {
		return new ITunesCoverUrlLoader.Listener() {
			@Override
			public void onITunesLinkLoadFailed() {
				songCoverLink = "";
				notifyCoverInfoChanged();
			}

			@Override
			public void onITunesLinkLoaded(String link) {
				songCoverLink = link;
				notifyCoverInfoChanged();
			}
		};
	}

	private MediaPlayerWrapper.Listener initMediaPlayerListener() {
		return new MediaPlayerWrapper.Listener() {
			@Override
			public void onMetaDataReceived(String title, String artist) {
				// The flag is read on the main thread when the posted task runs, not when the
				// title arrives.
				Handler mainHandler = new Handler(Looper.getMainLooper());

				mainHandler.post(() -> {
					if (!ignoreInStreamMetadata) {
						onSongInfoObtained(title, artist);
					}
				});
			}

			@Override
			public void onStatusChanged(int status) {
				notifyPlaybackStateChanged(status);
			}
		};
	}

	private RadioAPIConnection.ServerNotificationListener initServerNotificationListener() {
		return notification -> {
			if (notification instanceof Metadata) {
				Metadata metadata = (Metadata) notification;
				onSongInfoObtained(metadata.title, metadata.artist);
				// Set after applying the notification, so stream titles stop overriding server
				// info.
				ignoreInStreamMetadata = true;
			}
		};
	}

	private void notifyCoverInfoChanged() {
		// Delivered on the main thread; songCoverLink is read when the task runs, so it reflects
		// the latest value.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(() -> {
			for (PlaybackListener listener : playbackListeners) {
				listener.onCoverLinkChanged(getStationId(), songCoverLink);
			}
		});
	}

	private void notifyPlaybackStateChanged(int playbackState) {
		// Runs on the caller's thread, unlike the cover notification.
		for (PlaybackListener listener : playbackListeners) {
			listener.onPlaybackStateChanged(playbackState);
		}
	}

	private void notifySongInfoChanged() {
		for (PlaybackListener listener : playbackListeners) {
			listener.onSongInfoChanged(getStationId(), songArtist, songTitle);
		}
	}

	private void notifyStationChanged() {
		for (Listener listener : listeners) {
			listener.onStationChanged(station.aid);
		}
	}

	private void onSongInfoObtained(String title, String artist) {
		// Strip trailing brackets, digits and colons from the title
		String strippedTitle = title.replaceFirst("([\\[,\\],\\d,:]+$)", "");
		// Comparing against the capitalised forms stops a repeated title from notifying again or
		// requesting another cover.
		if (TextUtils.equals(songArtist, StringUtility.capitalize(artist)) && TextUtils.equals(songTitle, StringUtility.capitalize(strippedTitle)))
			return;

		songArtist = StringUtility.capitalize(artist);
		songTitle = StringUtility.capitalize(strippedTitle);

		notifySongInfoChanged();

		// With an empty artist or title, no cover is requested and the link is cleared.
		if (TextUtils.isEmpty(songArtist) || TextUtils.isEmpty(songTitle)) {
			songCoverLink = "";
			notifyCoverInfoChanged();
		} else {
			iTunesCoverUrlLoader.requestCover(songArtist, songTitle);
		}
	}

	public void addListener(Listener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void addPlaybackListener(PlaybackListener listener) {
		if (!playbackListeners.contains(listener)) {
			playbackListeners.add(listener);
		}
	}

	public int getAudioSessionId() {
		return mediaPlayerWrapper.getAudioSessionId();
	}

	public int getCategoryId() {
		return categoryId;
	}

	public int getPlaybackState() {
		return mediaPlayerWrapper.getState();
	}

	public String getSongArtist() {
		return songArtist;
	}

	public String getSongCoverLink() {
		return songCoverLink;
	}

	public String getSongTitle() {
		return songTitle;
	}

	public Station getStation() {
		return station;
	}

	public long getStationId() {
		return station == null ? 0 : station.aid;
	}

	public float getVolume() {
		if (mediaPlayerWrapper != null)
			return mediaPlayerWrapper.getVolume();
		else
			return 0;
	}

	public boolean isPlaying() {
		return mediaPlayerWrapper.isPlaying();
	}

	public void pause() {
		// Skipped only when nothing is playing and play has never started a station.
		if (!isPlaying() && !playingCalled) {
			return;
		}

		// Removed so server notifications no longer change song info while paused.
		radioAPIClient.removeServerNotificationListener(serverNotificationListener);
		if (station != null) {
			radioAPIClient.playbackStopped(station);
		}

		mediaPlayerWrapper.pausePlayback();
	}

	public void play(Station station, int categoryId) {
		if (station == null)
			return;

		// A station with aid 0 counts as unchanged when no station is set, because getStationId
		// returns 0 then.
		boolean stationChanged = getStationId() != station.aid;
		if (!stationChanged && isPlaying()) {
			// The listeners hear the current state again: a caller may have announced buffering.
			notifyPlaybackStateChanged(getPlaybackState());
			return;
		}

		// Same station but not playing resumes from the station's original links.
		if (!stationChanged) {
			this.categoryId = categoryId;
			resume();
		} else {
			// Pausing first reports playbackStopped for the old station before it is replaced.
			pause();

			// Song info is cleared and announced before the new stream's titles or server
			// notifications arrive.
			ignoreInStreamMetadata = false;
			this.station = station;
			this.categoryId = categoryId;
			songTitle = "";
			songArtist = "";
			songCoverLink = "";
			playingCalled = true;

			notifyStationChanged();
			notifySongInfoChanged();

			radioAPIClient.addServerNotificationListener(serverNotificationListener);
			radioAPIClient.playbackStarted(station);

			mediaPlayerWrapper.startPlayback(station.getLinks());
		}
	}

	public void release() {
		station = null;
		categoryId = -1;
		songTitle = "";
		songArtist = "";
		songCoverLink = "";
		mediaPlayerWrapper.release();
	}

	public void removeListener(Listener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	public void removePlaybackListener(PlaybackListener listener) {
		if (playbackListeners.contains(listener))
			playbackListeners.remove(listener);
	}

	/**
	 * Nothing happens until play has set a station.
	 */
	public void resume() {
		if (station == null)
			return;

		radioAPIClient.addServerNotificationListener(serverNotificationListener);
		radioAPIClient.playbackStarted(station);

		mediaPlayerWrapper.resumePlayback();
	}

	public void setVolume(float volume) {
		if (mediaPlayerWrapper != null) {
			mediaPlayerWrapper.setVolume(volume);
		}
	}

	public interface Listener {
		void onStationChanged(long stationId);
	}

	public interface PlaybackListener {
		void onCoverLinkChanged(long stationId, String link);

		void onPlaybackStateChanged(int playbackState);

		void onSongInfoChanged(long stationId, String artist, String title);
	}
}
