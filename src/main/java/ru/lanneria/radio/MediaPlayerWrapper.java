/*
 * Plays a list of stream URLs one at a time through an ExoMedia player. It moves to the next URL,
 * wrapping from the last back to the first, when a stream ends, fails to load or reports an error.
 * startPlayback copies the list and posts a prepare step on the handler. That step either opens
 * the stream through an ICY-metadata data source or, for an .m3u entry, downloads the playlist
 * with OkHttp and splices its lines into the list before trying again. currentState moves between
 * preparing, playing and paused and is reported to the Listener, along with artist and song split
 * from ICY stream titles. The Wi-Fi lock is dropped on any pause, and audio focus on a full pause
 * or release.
 */
package ru.lanneria.radio;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.IntRange;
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

import saschpe.exoplayer2.ext.icy.IcyHttpDataSource;
import saschpe.exoplayer2.ext.icy.IcyHttpDataSourceFactory;

public class MediaPlayerWrapper implements ExoPlayerListener, OnBufferUpdateListener {
    private static final String TAG = "MediaPlayerWrapper";

    /**
     * currentState starts at 0, which is none of these, so the first prepare step always reports
     * STATE_PREPARING and the error and completion handlers ignore events until then.
     */
    public static final int STATE_PLAYING = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_PAUSED = 3;

    public interface Listener {
        void onStatusChanged(int state);
        /**
         * song is an empty string when the stream title has no " - " separator.
         */
        void onMetaDataReceived(String artist, String song);
    }

    private final OkHttpClient okHttpClient;
    private final Handler handler;
    private final Context context;
    private final Listener listener;
    private final ExoMediaPlayer mediaPlayer;
    private final WifiManager.WifiLock wifiLock;
    private final AudioManager audioManager;

    /**
     * Set to -1 by startPlayback, so that the first prepareNextUrl lands on 0.
     */
    private int currentUrlIndex;
    private int lastPlayerPosition;
    private int currentState;
    /**
     * The array last given to startPlayback, so resumePlayback starts again from the list as
     * given, before any m3u entries were expanded.
     */
    private String[] originalLinks;
    /**
     * Working copy that m3u expansion edits in place; null until startPlayback, which isPlaying
     * checks.
     */
    private List<String> links;
    /**
     * Set when focus is requested and cleared when it is abandoned, so a non-null value stops
     * startPlayback from requesting focus again.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener;
    /**
     * Kept so pause, release and a new startPlayback can cancel the download or remove its posted
     * runnable before a stale playlist is spliced into the list.
     */
    private Call currentM3uCall;
    private ProcessM3uLinksRunnable currentM3uRunnable;

    public MediaPlayerWrapper(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "RadioWakeLock");
        // Bound to the looper of the constructing thread; every prepare step and every m3u result
        // runs there, so the constructor needs a thread with a Looper.
        this.handler = new Handler();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.okHttpClient = new OkHttpClient();
        this.mediaPlayer = new ExoMediaPlayer(context);
        this.mediaPlayer.addListener(this);
        this.mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    private class AudioFocusChangeListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d(TAG, "AUDIOFOCUS_GAIN");
                    // After a transient pause, regaining focus restarts the list; after a duck,
                    // playback is still going and only the volume comes back.
                    if (!isPlaying()) {
                        resumePlayback();
                    }
                    mediaPlayer.setVolume(1.0f);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(TAG, "AUDIOFOCUS_LOSS");
                    // A full loss abandons focus, so no later GAIN will resume playback.
                    pausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    if (isPlaying()) {
                        // Focus is kept registered here so that the matching GAIN can resume
                        // playback.
                        pausePlayback(false);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    if (isPlaying()) {
                        mediaPlayer.setVolume(0.1f);
                    }
                    break;
            }
        }
    }

    /**
     * Prepares the entry at currentUrlIndex. It always runs from the handler and falls back to
     * index 0 if the index is out of range.
     */
    private final Runnable prepareUrlRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentState != STATE_PREPARING) {
                currentState = STATE_PREPARING;
                listener.onStatusChanged(currentState);
            }
            // The old source is stopped and its buffer listener dropped first; onPrepared attaches
            // the listener again.
            mediaPlayer.stop();
            mediaPlayer.setBufferUpdateListener(null);

            if (currentUrlIndex < 0 || currentUrlIndex >= links.size()) {
                currentUrlIndex = 0;
            }

            final String urlToPrepare = links.get(currentUrlIndex);

            // The check is case-sensitive and on the whole URL, so a URL with anything after
            // ".m3u" is opened as a stream.
            if (urlToPrepare.endsWith(".m3u")) {
                // Parse m3u file and replace currentUrlIndex
                final Request request = new Request.Builder().get().url(urlToPrepare).build();
                currentM3uCall = okHttpClient.newCall(request);
                currentM3uCall.enqueue(m3uCallback);
            } else {
                Log.d("PLAYER", "mediaPlayer.setDataSource -> " + urlToPrepare);

                final IcyHttpDataSourceFactory.Builder icyBuilder =
                        new IcyHttpDataSourceFactory.Builder(okHttpClient);
                icyBuilder.setUserAgent(Util.getUserAgent(context, MediaPlayerWrapper.this.getClass().getSimpleName()));

                IcyHttpDataSourceFactory icyFactory = icyBuilder.setIcyMetadataChangeListener(
                        new IcyHttpDataSource.IcyMetadataListener() {
                            @Override
                            public void onIcyMetaData(IcyHttpDataSource.IcyMetadata icyMetadata) {
                                Log.d("ICY-METADATA", icyMetadata.getStreamTitle());
                                if (listener != null) {
                                    final String streamTitle = icyMetadata.getStreamTitle();
                                    // Null or empty titles are skipped.
                                    if (!TextUtils.isEmpty(streamTitle)) {
                                        // For "Artist - Song", idx is 6, so artist is "Artist" and
                                        // song is "Song"; for "A - B - C" the split is at the
                                        // first separator, giving song "B - C". A title starting
                                        // with " - " has idx 0 and is passed whole as the artist.
                                        final int idx = streamTitle.indexOf(" - ");
                                        if (idx > 0) {
                                            final String song = streamTitle.substring(idx + 3).trim();
                                            final String artist = streamTitle.substring(0, idx).trim();
                                            listener.onMetaDataReceived(artist, song);
                                        } else {
                                            listener.onMetaDataReceived(streamTitle, "");
                                        }
                                    }
                                }
                            }
                        }).build();

                DefaultExtractorsFactory defaultExtractorsFactory = new DefaultExtractorsFactory();

                ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource(
                        Uri.parse(urlToPrepare),
                        icyFactory, defaultExtractorsFactory,
                        handler, new ExtractorMediaSource.EventListener() {
                    @Override
                    public void onLoadError(IOException error) {
                        // The handler passed above delivers this on the handler thread; onError
                        // moves on only while preparing or playing.
                        onError();
                        Log.d(TAG, error.getLocalizedMessage() + error.toString());
                    }
                });

                mediaPlayer.setMediaSource(extractorMediaSource);
                // playWhenReady is set before prepare so audio starts as soon as the source is
                // ready, and onStateChanged then reports STATE_PLAYING.
                mediaPlayer.setPlayWhenReady(true);
                mediaPlayer.prepare();
            }
        }
    };

    /**
     * OkHttp calls these on its own threads, so each result is posted to the handler before it
     * touches links or the player.
     */
    private final Callback m3uCallback = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(TAG, "Failed to download m3u file", e);
            // A call cancelled by pause, release or a new list leaves the links alone.
            if (call.isCanceled()) {
                return;
            }
            handler.post(() -> onError());
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // A non-2xx reply is handled as a failure once its body is closed, which makes the
            // player try the next URL.
            if (!response.isSuccessful()) {
                response.close();
                onFailure(call, new IOException("HTTP " + response.code()));
                return;
            }
            // Reading the whole body as a string also consumes it.
            final String m3uLinks = response.body().string();
            Log.d(TAG, "Got m3u links " + m3uLinks);

            // Kept so that pause or a new startPlayback can remove it before it runs.
            currentM3uRunnable = new ProcessM3uLinksRunnable(m3uLinks);
            handler.post(currentM3uRunnable);
        }
    };

    /**
     * Puts the m3u file's lines in place of the m3u entry, in order, except blank lines and lines
     * starting with "#". For links [a.m3u, b] at index 0 and a body "x\ny", the list becomes
     * [x, y, b], and index 0 then plays x.
     */
    private class ProcessM3uLinksRunnable implements Runnable {
        private final String m3uLinksStr;

        ProcessM3uLinksRunnable(String m3uLinksStr) {
            this.m3uLinksStr = m3uLinksStr;
        }

        @Override
        public void run() {
            final String[] m3uLinks = m3uLinksStr.replaceAll("(?m)^\\s*#.*$", "").trim().split("\\s*\n\\s*");
            // The .m3u entry is removed and the lines are inserted at its position, in order.
            links.remove(currentUrlIndex);
            for (int i = 0; i < m3uLinks.length; i++) {
                links.add(currentUrlIndex + i, m3uLinks[i].trim());
            }
            // At least one line was inserted, so the wrap-around in prepareNextUrl cannot trigger
            // here; index 2 becomes 1 and then 2, which is the first inserted line.
            --currentUrlIndex; // prepareNextUrl() will increment
            currentM3uCall = null;
            currentM3uRunnable = null;
            prepareNextUrl();
        }
    }

    /**
     * The Wi-Fi lock is always released, but the player is stopped and the state changed only when
     * isPlaying; otherwise the call only logs.
     */
    private void pausePlayback(boolean releaseAudioFocus) {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (releaseAudioFocus && onAudioFocusChangeListener != null) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            onAudioFocusChangeListener = null;
        }
        if (isPlaying()) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ex) {
                Log.e(TAG, "Exception while pausing", ex);
            }
            currentState = STATE_PAUSED;
            listener.onStatusChanged(currentState);
            // Removing the queued prepare and the m3u work keeps them from restarting the stream
            // after the pause.
            handler.removeCallbacks(prepareUrlRunnable);
            if (currentM3uCall != null) {
                try {
                    currentM3uCall.cancel();
                } catch (Exception ignored) {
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
     * Abandoning focus here means later focus gains do not resume playback.
     */
    public void pausePlayback() {
        pausePlayback(true);
    }

    /**
     * Starts again at the first entry of the list last given to startPlayback, downloading any m3u
     * entries afresh.
     */
    public void resumePlayback() {
        startPlayback(originalLinks);
    }

    private void prepareNextUrl() {
        Log.d("PLAYER", "prepareNextUrl");
        if (isPlaying()) {
            mediaPlayer.stop();
        }
        // With 3 links, index 2 wraps to 0 and index -1 becomes 0.
        if (currentUrlIndex >= links.size() - 1) {
            currentUrlIndex = 0;
        } else {
            ++currentUrlIndex;
        }
        // Posted rather than run directly, because callers include player callbacks.
        handler.post(prepareUrlRunnable);
    }

    /**
     * May be called while already playing: any pending playlist download is dropped and the list
     * is replaced. An empty array takes the Wi-Fi lock and audio focus but prepares nothing.
     */
    public void startPlayback(String[] links) {
        this.originalLinks = links;

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        if (onAudioFocusChangeListener == null) {
            onAudioFocusChangeListener = new AudioFocusChangeListener();
            audioManager.requestAudioFocus(onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if (currentM3uCall != null) {
            try {
                currentM3uCall.cancel();
            } catch (Exception ignored) {
            }
            if (currentM3uRunnable != null) {
                handler.removeCallbacks(currentM3uRunnable);
            }
        }

        // A copy, so that m3u expansion changes neither the caller's array nor originalLinks.
        this.links = new ArrayList<>(links.length);
        Collections.addAll(this.links, links);
        this.currentUrlIndex = -1;

        if (links.length > 0) {
            prepareNextUrl();
        }
    }

    /**
     * The pending prepare and m3u download are removed first, so they can't run on the released
     * player. Audio focus is given up.
     */
    public void release() {
        handler.removeCallbacks(prepareUrlRunnable);
        if (currentM3uCall != null) {
            try {
                currentM3uCall.cancel();
            } catch (Exception ignored) {
            }
            if (currentM3uRunnable != null) {
                handler.removeCallbacks(currentM3uRunnable);
            }
        }
        if (onAudioFocusChangeListener != null) {
            audioManager.abandonAudioFocus(onAudioFocusChangeListener);
            onAudioFocusChangeListener = null;
        }
        if (isPlaying()) {
            mediaPlayer.stop();
        }
	    mediaPlayer.stop();
        // The wrapper owns this player, and nothing here creates a new one after release.
        mediaPlayer.release();

        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * May return a line from an expanded playlist rather than an entry of the list given; needs
     * startPlayback to have run.
     */
    public String getCurrentUrl() {
        return links.get(currentUrlIndex);
    }

    /**
     * True while a URL is still being prepared as well as during playback, so pause can also stop
     * a stream that is still loading.
     */
    public boolean isPlaying() {
        return links != null &&
                (mediaPlayer.getPlaybackState() == ExoPlayer.STATE_READY ||
                        currentState == STATE_PLAYING || currentState == STATE_PREPARING);
    }

    public int getState() {
        return currentState;
    }

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // A live stream ending counts like a failure and moves to the next URL.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            prepareNextUrl();
        } else if (playbackState == ExoPlayer.STATE_READY && playWhenReady &&
                (currentState == STATE_PREPARING || currentState == STATE_PLAYING)) {
            if (currentState != STATE_PLAYING) {
                currentState = STATE_PLAYING;
                listener.onStatusChanged(currentState);
            }
        }
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

    }

    @Override
    public void onError(ExoMediaPlayer exoMediaPlayer, Exception e) {
        // Errors that arrive while paused are ignored, so a pause is not undone by moving to the
        // next URL.
        if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
            prepareNextUrl();
        }
    }

    @Override
    public void onBufferingUpdate(@IntRange(from = 0, to = 100) int percent) {

    }

    @Override
    public void onSeekComplete() {

    }

    /**
     * Only logged; ID3 frames are not passed to the Listener.
     */
    public void onId3Metadata(List<Id3Frame> metadata) {
        Log.d(TAG, String.valueOf(metadata));
    }

    public void onCompletion() {

        Log.d(TAG, "onCompletion " + links.get(currentUrlIndex));
        // Same rule as onError: the list advances only while preparing or playing.
        if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
            prepareNextUrl();
        }
    }

    /**
     * Also called for media-source load errors and for failed m3u downloads; the result is always
     * true.
     */
    public boolean onError() {
        Log.d(TAG, "onError " + links.get(currentUrlIndex));
        if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
            prepareNextUrl();
        }
        return true;
    }

    public void onPrepared() {
        Log.d(TAG, "onPrepared " + links.get(currentUrlIndex));
        if (currentState == STATE_PREPARING || currentState == STATE_PLAYING) {
            if (currentState != STATE_PLAYING) {
                currentState = STATE_PLAYING;
                listener.onStatusChanged(currentState);
            }
            mediaPlayer.setPlayWhenReady(true);
            // Reattaches the buffer listener that the prepare step removed.
            mediaPlayer.setBufferUpdateListener(this);
        }
    }
}
