// Stand-in for ExoMedia 4.x's ExoMediaPlayer (over ExoPlayer 2): loads its media source on a
// background thread (the audio bytes are dropped: sound output is a device) and reports the
// playback states and errors to its listeners on the main thread.
package com.devbrackets.android.exomedia.core.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.devbrackets.android.exomedia.core.listener.ExoPlayerListener;
import com.devbrackets.android.exomedia.listener.OnBufferUpdateListener;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoMediaPlayer {
    /**
     * A failed load is retried this many times (the delay growing by a second up to 5 s) before the
     * player gives up with onError; the media source's own listener hears every failure.
     */
    private static final int MAX_LOAD_RETRIES = 6;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<ExoPlayerListener> listeners = new CopyOnWriteArrayList<>();
    private final AudioManager audioManager;
    /** 0 until audio bytes flow, when the session id is made; 0 again after stop or release. */
    private volatile int audioSessionId;

    private PowerManager.WakeLock wakeLock;
    private OnBufferUpdateListener bufferUpdateListener;
    private MediaSource mediaSource;
    private Loader loader;
    private volatile int playbackState = ExoPlayer.STATE_IDLE;
    private volatile boolean playWhenReady;
    private float volume = 1f;

    public ExoMediaPlayer(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void addListener(ExoPlayerListener listener) {
        listeners.add(listener);
    }

    /**
     * The wake lock is held while the player plays or buffers with playWhenReady.
     */
    public void setWakeMode(Context context, int mode) {
        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(mode, ExoMediaPlayer.class.getName());
        wakeLock.setReferenceCounted(false);
    }

    public void setVolume(float volume) {
        // The value is only stored and read back, so nothing audible changes; the library's player
        // sets it on its audio output.
        this.volume = volume;
    }

    public float getVolume() {
        return volume;
    }

    public void setBufferUpdateListener(OnBufferUpdateListener listener) {
        bufferUpdateListener = listener;
    }

    public synchronized void setMediaSource(MediaSource mediaSource) {
        stopLoading();
        this.mediaSource = mediaSource;
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
        }
    }

    /**
     * Starts loading the media source from its start: BUFFERING now, READY once media bytes flow,
     * ENDED when the media ends.
     */
    public synchronized void prepare() {
        stopLoading();
        loader = new Loader(mediaSource);
        setState(ExoPlayer.STATE_BUFFERING);
        loader.start();
    }

    public synchronized void stop() {
        stopLoading();
        audioSessionId = 0;
        setState(ExoPlayer.STATE_IDLE);
    }

    public synchronized void release() {
        stop();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public int getAudioSessionId() {
        return audioSessionId;
    }

    private void stopLoading() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        final boolean ready = playWhenReady;
        final int state = playbackState;
        if (wakeLock != null) {
            if (ready && (state == ExoPlayer.STATE_BUFFERING || state == ExoPlayer.STATE_READY)) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
        }
        mainHandler.post(() -> {
            for (ExoPlayerListener listener : listeners) {
                listener.onStateChanged(ready, state);
            }
        });
    }

    /**
     * Reads one media source on its own thread; what it finds is applied on the main thread while
     * it is still the player's current loader.
     */
    private final class Loader extends Thread {
        private final MediaSource source;
        private boolean canceled;
        private MediaSource.Loadable loadable;
        private boolean mediaRead;

        Loader(MediaSource source) {
            super("ExoMediaPlayer loader");
            setDaemon(true);
            this.source = source;
        }

        @Override
        public void run() {
            int errorCount = 0;
            while (true) {
                final MediaSource.Loadable current = source.createLoadable();
                synchronized (this) {
                    if (canceled) {
                        return;
                    }
                    loadable = current;
                }
                mediaRead = false;
                try {
                    current.load(() -> {
                        if (!mediaRead) {
                            mediaRead = true;
                            report(ExoPlayer.STATE_READY, null);
                        }
                    });
                    report(ExoPlayer.STATE_ENDED, null);
                    return;
                } catch (IOException e) {
                    synchronized (this) {
                        if (canceled) {
                            return;
                        }
                    }
                    source.onLoadError(e);
                    errorCount = mediaRead ? 1 : errorCount + 1;
                    if (errorCount > MAX_LOAD_RETRIES) {
                        report(ExoPlayer.STATE_IDLE, e);
                        return;
                    }
                    report(ExoPlayer.STATE_BUFFERING, null);
                    try {
                        Thread.sleep(Math.min((errorCount - 1) * 1000L, 5000L));
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                }
            }
        }

        synchronized void cancel() {
            canceled = true;
            if (loadable != null) {
                loadable.cancelLoad();
            }
            interrupt();
        }

        private void report(int state, Exception error) {
            mainHandler.post(() -> {
                synchronized (ExoMediaPlayer.this) {
                    if (loader != this) {
                        return;
                    }
                    if (state == ExoPlayer.STATE_READY && audioSessionId == 0) {
                        audioSessionId = audioManager.generateAudioSessionId();
                    }
                    setState(state);
                }
                if (state == ExoPlayer.STATE_ENDED && bufferUpdateListener != null) {
                    bufferUpdateListener.onBufferingUpdate(100);
                }
                if (error != null) {
                    for (ExoPlayerListener listener : listeners) {
                        listener.onError(ExoMediaPlayer.this, error);
                    }
                }
            });
        }
    }
}
