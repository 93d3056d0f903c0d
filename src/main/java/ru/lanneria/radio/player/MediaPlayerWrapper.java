/*
 * Plays a radio station from a list of stream URLs through ExoMediaPlayer, moving on to the next
 * URL when a stream fails or ends, and reports state changes and ICY stream titles to a Listener.
 * startPlayback copies the links, sets the index to -1 and calls prepareNextUrl, which advances
 * the index and posts prepareUrlRunnable to the handler. That runnable does one of two things. It
 * can download an .m3u entry with OkHttp, and ProcessM3uLinksRunnable then splices the entry's
 * contents into the links. Otherwise it builds a fresh ExoMediaPlayer for a direct URL. State goes
 * to PREPARING on a switch and to PLAYING once the player is ready, and only pausePlayback sets
 * PAUSED. Wi-Fi and wake locks are held from startPlayback until pausePlayback or release.
 */
package ru.lanneria.radio.player;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.devbrackets.android.exomedia.core.exoplayer.ExoMediaPlayer;
import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory;

public class MediaPlayerWrapper implements ExoPlayerListener, OnBufferUpdateListener {
	/**
	 * The initial currentState is 0, which matches none of these, so error and completion
	 * callbacks do nothing until a switch sets PREPARING.
	 */
	public static final int STATE_PAUSED = 3;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PREPARING = 2;

	private static final String TAG = MediaPlayerWrapper.class.getSimpleName();

	private final AudioManager audioManager;
	private final Context context;
	private final Handler handler;
	private final Listener listener;
	private final OkHttpClient okHttpClient;
	private final WifiManager.WifiLock wifiLock;
	private final PowerManager.WakeLock wakeLock;

	/**
	 * Pending download of an .m3u entry; startPlayback, pausePlayback and release cancel it.
	 */
	private Call currentM3uCall;
	/**
	 * Kept so the posted splice can be removed from the handler before it runs.
	 */
	private ProcessM3uLinksRunnable currentM3uRunnable;
	private int currentState;
	/**
	 * Position in links of the URL being played. It is -1 right after startPlayback, so the first
	 * advance lands on 0.
	 */
	private int currentUrlIndex;
	/**
	 * Working copy of the station links. An .m3u entry is replaced by its contents, so this list
	 * can grow beyond originalLinks.
	 */
	private List<String> links;
	private ExoMediaPlayer mediaPlayer;
	/**
	 * Unexpanded list kept for resumePlayback.
	 */
	private String[] originalLinks;

	/**
	 * True from prepareNextUrl until a direct URL's source is set; isPlaying counts it, so a pause
	 * during the gap still cancels the posted switch.
	 */
	private boolean isLinksPreparing = false;

	/**
	 * Single instance, so removeCallbacks can find it. Field initializers run before the
	 * constructor body, and the runnables read other fields only when they run.
	 */
	private final Runnable prepareUrlRunnable = initPrepareNextUrlRunnable();
    private final Callback m3uCallback = initM3uLoaderCallback();

	/**
	 * Creates the locks without acquiring them. The player is built here, so getAudioSessionId and
	 * getVolume work before startPlayback.
	 */
	public MediaPlayerWrapper(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;

		WifiManager manager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioWifiLock");
		PowerManager wakeManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = wakeManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Radio::RadioWakeLock");
		handler = new Handler();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		okHttpClient = new OkHttpClient();

        mediaPlayer = new ExoMediaPlayer(this.context);
        mediaPlayer.addListener(this);
        mediaPlayer.setWakeMode(this.context, PowerManager.PARTIAL_WAKE_LOCK);
	}

	private Callback initM3uLoaderCallback() {
		return new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.d(TAG, "Failed to download m3u file", e);
				// A call cancelled by pause, release or a new list leaves the links alone.
				if (call.isCanceled()) {
					return;
				}
				// Posted so the links are handled on the handler thread; in PREPARING or PLAYING
				// this skips to the next link.
				handler.post(() -> onError());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					response.close();
					// A non-2xx reply takes the failure path; the response is closed first to free
					// the connection.
					onFailure(call, new IOException("HTTP " + response.code()));
					return;
				}
				// The body is read on OkHttp's thread, while the list edit is posted to the
				// handler.
				String m3uLinksString = response.body().string();
				Log.d(TAG, "Got m3u links " + m3uLinksString);
				currentM3uRunnable = new ProcessM3uLinksRunnable(m3uLinksString);
				handler.post(currentM3uRunnable);
			}
		};
	}

	private Runnable initPrepareNextUrlRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				// Listeners hear PREPARING only on a change, not on each link switch.
				if (currentState != STATE_PREPARING) {
					currentState = STATE_PREPARING;
					listener.onStatusChanged(currentState);
				}

				// Errors from stop are logged and ignored so the switch still goes ahead.
				try {
                    mediaPlayer.stop();
				} catch (Exception e) {
					Log.e(TAG, "Exception while pausing", e);
				}

				// Detached until onPrepared attaches it again for the new stream.
				mediaPlayer.setBufferUpdateListener(null);

				// An out-of-range index falls back to the first link instead of throwing.
				if (currentUrlIndex < 0 || currentUrlIndex >= links.size()) {
					currentUrlIndex = 0;
				}

				String nextUrl = links.get(currentUrlIndex);
				// The match is case-sensitive: "list.M3U" would be played as a stream.
				if (nextUrl.endsWith(".m3u")) {
					Request request = new Request.Builder().get().url(nextUrl).build();
					currentM3uCall = okHttpClient.newCall(request);
					currentM3uCall.enqueue(m3uCallback);
				} else {
                    Log.d("PLAYER", "mediaPlayer.setDataSource -> " + nextUrl);

					// ICY-aware data source over the shared OkHttp client, so titles embedded in
					// the stream reach the listener.
					IcyHttpDataSourceFactory.Builder builder = new IcyHttpDataSourceFactory.Builder(okHttpClient);
					builder.setUserAgent(Util.getUserAgent(context, MediaPlayerWrapper.this.getClass().getSimpleName()));

					// Stream titles come as "artist - title"
					IcyHttpDataSourceFactory icyDataSourceFactory = builder.setIcyMetadataChangeListener(metadata -> {
						Log.d("ICY-METADATA", metadata.getStreamTitle());

						if (listener != null) {
							String streamTitle = metadata.getStreamTitle();
							if (!TextUtils.isEmpty(streamTitle)) {
								// For example, "Artist - Song" gives title "Song" and artist
								// "Artist". " - Song" has index 0, so the whole string becomes the
								// title and the artist is empty.
								int index = streamTitle.indexOf(" - ");
								if (index > 0) {
									String title = streamTitle.substring(index + 3).trim();
									String artist = streamTitle.substring(0, index).trim();
									listener.onMetaDataReceived(title, artist);
								} else {
									listener.onMetaDataReceived(streamTitle, "");
								}
							}
						}
					}).build();

					DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

					// Load errors arrive through the handler and go to onError, which advances to
					// the next link.
					ExtractorMediaSource mediaSource =
							new ExtractorMediaSource(Uri.parse(nextUrl), icyDataSourceFactory, extractorsFactory, handler,
							new ExtractorMediaSource.EventListener() {
								@Override
								public void onLoadError(IOException error) {
									onError();
									Log.d(TAG, error.getLocalizedMessage() + error.toString());
								}
							});

					isLinksPreparing = false;
                    // Each direct URL gets a new player, so the listener and wake mode must be
                    // attached again, as in the constructor.
                    mediaPlayer.release();
					mediaPlayer = new ExoMediaPlayer(context);
                    mediaPlayer.addListener(MediaPlayerWrapper.this);
                    mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                    mediaPlayer.setMediaSource(mediaSource);
                    // Set before prepare so playback starts by itself once buffered;
                    // onStateChanged then reports PLAYING.
                    mediaPlayer.setPlayWhenReady(true);
					mediaPlayer.prepare();
                }
			}
		};
	}

	/**
	 * Requires a non-empty links list from startPlayback. The index wraps, e.g. with 3 links, 2
	 * becomes 0. The switch is posted, so it runs on the handler thread.
	 */
	private void prepareNextUrl() {
        Log.d("PLAYER", "prepareNextUrl");

		// Stops the current stream before the index moves.
		if (isPlaying()) {
			try {
                mediaPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "Exception while pausing", e);
			}
		}

		if (currentUrlIndex >= links.size() - 1) {
			currentUrlIndex = 0;
		} else {
			currentUrlIndex++;
		}

		// Set before posting so isPlaying stays true until the runnable installs the new source.
		isLinksPreparing = true;
		handler.post(prepareUrlRunnable);
	}

	public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
	}

	/**
	 * Valid only after startPlayback with at least one link.
	 */
	public String getCurrentUrl() {
		return links.get(currentUrlIndex);
	}

	public int getState() {
		return currentState;
	}

	public float getVolume() {
		if (mediaPlayer != null)
			return mediaPlayer.getVolume();
		else
			return 0;
	}

	/**
	 * A stream that is still preparing or waiting for a switch counts as playing, so pause and
	 * release also stop streams that have not started yet. Returns false until startPlayback has
	 * set links.
	 */
	public boolean isPlaying() {
	    if (links == null)
            return false;
	    else if (mediaPlayer.getPlaybackState() == ExoPlayer.STATE_READY || currentState == STATE_PLAYING || currentState == STATE_PREPARING || isLinksPreparing)
			return true;
        else
            return false;
    }

	/**
	 * Acts only in PREPARING or PLAYING, so a late callback after a pause does not restart
	 * playback.
	 */
	public void onPrepared() {
		Log.d(TAG, "onPrepared " + links.get(currentUrlIndex));

		if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
			if (currentState != STATE_PLAYING) {
				currentState = STATE_PLAYING;
				listener.onStatusChanged(currentState);
			}
            mediaPlayer.setPlayWhenReady(true);

			mediaPlayer.setBufferUpdateListener(this);
		}
	}

	@Override
	public void onBufferingUpdate(int percent) {

	}

	@Override
	public void onSeekComplete() {

	}

	/**
	 * A finished stream moves on to the next link in list order.
	 */
	public void onCompletion() {
		Log.d(TAG, "onCompletion " + links.get(currentUrlIndex));
		if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
			prepareNextUrl();
		}
	}

	/**
	 * Shared by load errors and failed .m3u downloads, and always returns true.
	 */
	public boolean onError() {
		Log.d(TAG, "onError ");
		if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
			prepareNextUrl();
		}
		return true;
	}

	/**
	 * Player errors take the same route to the next link.
	 */
	@Override
	public void onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
		if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
			prepareNextUrl();
		}
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int playbackState) {
		// An ended stream advances without checking currentState. A ready player with
		// playWhenReady moves PREPARING to PLAYING.
		if (playbackState == ExoPlayer.STATE_ENDED) {
			prepareNextUrl();
		} else if (playbackState == ExoPlayer.STATE_READY && playWhenReady) {
			if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
				if (currentState != STATE_PLAYING) {
					currentState = STATE_PLAYING;
					listener.onStatusChanged(currentState);
				}
			}
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

	}

	public void onId3Metadata(List<Id3Frame> metadata) {
		Log.d(TAG, String.valueOf(metadata));
	}

	/**
	 * The locks are released even when nothing is playing.
	 */
	public void pausePlayback() {
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		if (isPlaying()) {
			try {
                mediaPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "Exception while pausing", e);
			}

			// PAUSED is reported before the pending work is cancelled.
			currentState = STATE_PAUSED;
			listener.onStatusChanged(currentState);

			isLinksPreparing = false;
			// Removes the posted switch and any pending .m3u download or splice, so nothing
			// resumes after the pause.
			handler.removeCallbacks(prepareUrlRunnable);

			if (currentM3uCall != null) {
				try {
					currentM3uCall.cancel();
				} catch (Exception e) {
				}

				if (currentM3uRunnable != null) {
					handler.removeCallbacks(currentM3uRunnable);
				}
			}
		} else {
			Log.d(TAG, "Attempt to pause playback while not playing");
		}
	}

	/**
	 * Cancels pending switches and downloads before stopping and releasing the player.
	 */
	public void release() {
		isLinksPreparing = false;
		handler.removeCallbacks(prepareUrlRunnable);
		if (currentM3uCall != null) {
			try {
				currentM3uCall.cancel();
			} catch (Exception e) {
			}
			if (currentM3uRunnable != null) {
				handler.removeCallbacks(currentM3uRunnable);
			}
		}
		if (isPlaying()) {
			try {
                mediaPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "Exception while pausing", e);
			}
		}
        mediaPlayer.release();

		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Restarts from the unexpanded list, so .m3u entries are fetched again and playback begins at
	 * the first link. startPlayback must have been called first.
	 */
	public void resumePlayback() {
		startPlayback(originalLinks);
	}

	public void setVolume(float volume) {
		if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume);
        }
	}

	public void startPlayback(String[] originalLinks) {
		this.originalLinks = originalLinks;

		// The isHeld checks keep repeated starts from acquiring the locks twice.
		if (!wifiLock.isHeld()) {
			wifiLock.acquire();
		}
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		// A download for the previous list is cancelled so its splice cannot edit the new list.
		if (currentM3uCall != null) {
			try {
				currentM3uCall.cancel();
			} catch (Exception e) {
			}
			if (currentM3uRunnable != null) {
				isLinksPreparing = false;
				handler.removeCallbacks(currentM3uRunnable);
			}
		}

		links = new ArrayList<>(originalLinks.length);
		Collections.addAll(links, originalLinks);
		currentUrlIndex = -1;

		// An empty array leaves state unchanged while the locks stay held.
		if (originalLinks.length > 0) {
			prepareNextUrl();
		}
	}

	/**
	 * The status is one of the STATE_ constants.
	 */
	public interface Listener {
		void onMetaDataReceived(String title, String artist);

		void onStatusChanged(int status);
	}

	// Replaces the current m3u entry with the links it contains and plays the first of them
	private class ProcessM3uLinksRunnable implements Runnable {
		private final String m3uLinksStr;

		ProcessM3uLinksRunnable(String m3uLinks) {
			m3uLinksStr = m3uLinks;
		}

		@Override
		public void run() {
			// Every line becomes a link, except blank lines and lines starting with "#". Trim
			// strips the "\r" of CRLF files.
			String[] m3uLinks = m3uLinksStr.replaceAll("(?m)^\\s*#.*$", "").trim().split("\\s*\n\\s*");

			// Example: links [a.m3u, b] at index 0 with body "x\ny" become [x, y, b]. The index
			// drops to -1, and prepareNextUrl advances it to 0, so x plays.
			links.remove(currentUrlIndex);
			for (int i = 0; i < m3uLinks.length; i++) {
				links.add(currentUrlIndex + i, m3uLinks[i].trim());
			}
			currentUrlIndex--;
			// Cleared so pausePlayback and release no longer cancel a call that has finished.
			currentM3uCall = null;
			currentM3uRunnable = null;

			prepareNextUrl();
		}
	}
}
