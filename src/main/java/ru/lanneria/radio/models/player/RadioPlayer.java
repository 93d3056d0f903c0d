/*
 * Plays one radio station at a time and tracks the current song and its cover. play, pause and
 * resume drive MediaPlayerWrapper and report the start and stop of playback to the server through
 * Connection. Song info arrives both from the stream and from server Metadata notifications, and
 * both feed onSongInfoObtained, which starts a cover lookup through ITunesCoverUrlLoader. Station
 * changes go to Listener objects, while playback state, song and cover changes go to
 * PlaybackListener objects.
 */
package ru.lanneria.radio.models.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.LinkedList;

import ru.lanneria.radio.MediaPlayerWrapper;
import ru.lanneria.radio.models.ServerNotification;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.requests.PlaybackStartedRequest;
import ru.lanneria.radio.network.requests.PlaybackStoppedRequest;
import ru.lanneria.radio.network.service.Connection;

public class RadioPlayer {

    /**
     * Playback state values; listeners compare both the status forwarded by onStatusChanged and
     * getPlaybackState against them.
     */
    public static final int PLAYBACK_STATE_PLAYING = 1;
    public static final int PLAYBACK_STATE_PREPARING = 2;
    public static final int PLAYBACK_STATE_PAUSED = 3;

    private final MediaPlayerWrapper mediaPlayerWrapper;
    private final Connection connection;
    private int categoryId;
    private String songTitle;
    private String songArtist;
    private String songCoverLink;
    private Station station;
    private final ITunesCoverUrlLoader iTunesCoverUrlLoader;

    private final MediaPlayerWrapper.Listener mediaPlayerListener = new MediaPlayerWrapper.Listener() {

        @Override
        public void onMetaDataReceived(final String songTitle, final String songArtist) {
            // Posted to the main looper so that song fields, listeners and the cover loader are
            // updated on the main thread, whatever thread delivers the stream metadata.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    RadioPlayer.this.onSongInfoObtained(songTitle, songArtist);
                }
            });
        }

        @Override
        public void onStatusChanged(int status) {
            // Forwarded without a thread hop, so listeners run on whatever thread the wrapper
            // reports status from.
            for (PlaybackListener listener : playbackListeners) {
                listener.onPlaybackStateChanged(status);
            }
        }
    };

    private final Connection.ServerNotificationListener serverNotificationListener
            = new Connection.ServerNotificationListener() {
        @Override
        public void onServerNotificationReceived(ServerNotification serverNotification) {
            // Other notification types are ignored.
            if (serverNotification instanceof Metadata) {
                Metadata metadata = (Metadata) serverNotification;
                onSongInfoObtained(metadata.title, metadata.artist);
            }
        }
    };

    private final ITunesCoverUrlLoader.Listener iTunesCoverHelperListener = new ITunesCoverUrlLoader.Listener() {
        @Override
        public void onITunesLinkLoaded(String iTunesLink) {
            songCoverLink = iTunesLink;
            notifyCoverInfoChanged();
        }

        @Override
        public void onITunesLinkLoadFailed() {
            // Set to an empty string rather than null, so getSongCoverLink returns "" after a
            // failed lookup.
            songCoverLink = "";
            notifyCoverInfoChanged();
        }
    };

    private final Connection.Listener connectionListener = new Connection.Listener() {
        @Override
        public void onConnectionError() {
            //ignore
        }

        @Override
        public void onConnectionEstablished() {
            // After a reconnect the server is told again that this station is playing; nothing is
            // sent while paused.
            if (isPlaying() && station != null) {
                connection.sendNextRequest(new PlaybackStartedRequest(station.aid));
            }
        }
    };

    public interface Listener {

        void onStationChanged(long stationId);
    }

    public interface PlaybackListener {

        void onPlaybackStateChanged(int playbackState);

        void onSongInfoChanged(String songArtist, String songTitle);

        void onCoverLinkChanged(String coverLink);
    }

    private final LinkedList<Listener> listeners = new LinkedList<>();
    private final LinkedList<PlaybackListener> playbackListeners = new LinkedList<>();

    public RadioPlayer(Context context, Connection connection, int coverSize) {
        this.connection = connection;
        this.connection.addListener(connectionListener);
        mediaPlayerWrapper = new MediaPlayerWrapper(context, mediaPlayerListener);
        iTunesCoverUrlLoader = new ITunesCoverUrlLoader(iTunesCoverHelperListener, coverSize);
    }

    private void notifyCoverInfoChanged() {
        for (PlaybackListener listener : playbackListeners) {
            listener.onCoverLinkChanged(songCoverLink);
        }
    }

    private void notifySongInfoChanged() {
        for (PlaybackListener listener : playbackListeners) {
            listener.onSongInfoChanged(songArtist, songTitle);
        }
    }

    /**
     * Both sources of song info meet here. A repeat of the current pair is dropped before any
     * notification or cover lookup: if the stream sends ("Song", "Band") twice, the second call
     * returns early.
     */
    private void onSongInfoObtained(String songTitle, String songArtist) {
        //ignore if not changed
        if (TextUtils.equals(this.songArtist, songArtist)
                && TextUtils.equals(this.songTitle, songTitle)) {
            return;
        }

        this.songArtist = songArtist;
        this.songTitle = songTitle;
        notifySongInfoChanged();

        // Song listeners are told first. The cover follows later through the loader listener, or
        // at once with "" when the artist or title is empty.
        if (!TextUtils.isEmpty(this.songArtist) && !TextUtils.isEmpty(this.songTitle)) {
            iTunesCoverUrlLoader.requestCover(this.songArtist, this.songTitle);
        } else {
            songCoverLink = "";
            notifyCoverInfoChanged();
        }
    }

    /**
     * Duplicates are ignored, so a listener registered twice is notified once.
     */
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

    /**
     * 0 stands for no station. A station with aid 0 passed to play while none is set is therefore
     * treated as resuming, and resume returns because station is null.
     */
    public long getStationId() {
        return station == null ? 0L : station.aid;
    }

    public boolean isPlaying() {
        return mediaPlayerWrapper.isPlaying();
    }

    /**
     * Unsubscribing from server notifications first means Metadata notifications no longer update
     * the song while paused.
     */
    public void pause() {
        //Already paused
        if (!isPlaying()) {
            return;
        }

        connection.removeServerNotificationListener(serverNotificationListener);
        if (station != null) {
            connection.sendNextRequest(new PlaybackStoppedRequest(station.aid));
        }

        mediaPlayerWrapper.pausePlayback();
    }

    /**
     * Three cases: the same station already playing does nothing, the same station paused resumes
     * with the new categoryId, and any other station replaces the current one.
     */
    public void play(Station station, int categoryId) {
        if (station == null) {
            return;
        }
        boolean alreadyPlaying = getStationId() == station.aid && isPlaying();
        if (alreadyPlaying) {
            return;
        }
        boolean resuming = getStationId() == station.aid;
        if (resuming) {
            this.categoryId = categoryId;
            resume();
            return;
        }

        // pause runs while this.station still points at the old station, so the stop request names
        // the old aid before the new station is set.
        pause();
        this.station = station;
        this.categoryId = categoryId;
        // Clearing the song fields means the first metadata from the new station is not dropped as
        // a duplicate, even if it matches the last song of the old one.
        songTitle = "";
        songArtist = "";
        songCoverLink = "";
        for (Listener listener : listeners) {
            listener.onStationChanged(station.aid);
        }
        notifySongInfoChanged();
        // The server subscription and start request are issued before startPlayback.
        connection.addServerNotificationListener(serverNotificationListener);
        connection.sendNextRequest(new PlaybackStartedRequest(station.aid));
        mediaPlayerWrapper.startPlayback(station.getLinks());
    }

    /**
     * Resets the fields without notifying any listener; categoryId becomes -1 rather than its
     * initial 0.
     */
    public void release() {
        station = null;
        categoryId = -1;
        songTitle = "";
        songArtist = "";
        songCoverLink = "";
        mediaPlayerWrapper.release();
    }

    public void removeListener(Listener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void removePlaybackListener(PlaybackListener listener) {
        if (playbackListeners.contains(listener)) {
            playbackListeners.remove(listener);
        }
    }

    /**
     * Unlike play, this does not check isPlaying, so each call sends another
     * PlaybackStartedRequest; play reaches it only when not playing.
     */
    public void resume() {
        if (station == null) {
            return;
        }

        connection.addServerNotificationListener(serverNotificationListener);
        connection.sendNextRequest(new PlaybackStartedRequest(station.aid));
        mediaPlayerWrapper.resumePlayback();
    }
}
