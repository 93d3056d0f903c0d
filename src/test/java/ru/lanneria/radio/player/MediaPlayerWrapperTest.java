/*
 * Exercises two player wrappers, ru.lanneria.radio.player.MediaPlayerWrapper and the older
 * ru.lanneria.radio.MediaPlayerWrapper, whose startPlayback takes links to try in turn. A playlist
 * link is fetched and replaced by the stream it names. Some tests need control over that fetch, so
 * they serve it from a local ServerSocket that answers only when the test says. While the fetch is
 * in flight, they call pausePlayback, a new startPlayback or release, then check that the late
 * playlist does not start playback.
 */
package ru.lanneria.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;

import stubserver.StubServer;

@RunWith(HostRunner.class)
public class MediaPlayerWrapperTest {

    @Test
    public void aLinkThatEndsGivesWayToTheNextAndPlaylistsAreExpandedInPlace() throws Exception {
        // The stub server supplies the logo, playlist and stream paths and tells what station 2 is
        // playing now.
        StubServer server = HostRunner.server();
        String base = "http://127.0.0.1:" + server.httpPort();
        List<String> songs = new ArrayList<>();
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(RuntimeEnvironment.getApplication(), new MediaPlayerWrapper.Listener() {
            @Override
            public void onMetaDataReceived(String title, String artist) {
                songs.add(artist + " - " + title);
            }

            @Override
            public void onStatusChanged(int status) {
            }
        });
        // A logo is read to its end; the playlist of station 2 then stands in its own place and
        // names station 2's stream, so the last link is not reached.
        wrapper.startPlayback(new String[]{base + "/logo/1.png", base + "/playlist/2.m3u", base + "/stream/3/0"});
        // Three conditions must hold together: playing, station 2's stream as the current link,
        // and station 2's now-playing song received as metadata.
        AppHost.idleUntil(() -> wrapper.getState() == MediaPlayerWrapper.STATE_PLAYING
                && wrapper.getCurrentUrl().equals(base + "/stream/2") && songs.contains(server.nowPlaying(2)));

        wrapper.pausePlayback();
        // Pausing changes the state at once, so the asserts need no wait.
        assertEquals(MediaPlayerWrapper.STATE_PAUSED, wrapper.getState());
        assertFalse(wrapper.isPlaying());
        wrapper.release();
    }

    @Test
    public void aPauseWhileAPlaylistLoadsStaysPaused() throws Exception {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(RuntimeEnvironment.getApplication(), recorder(new ArrayList<>()));
        // Port 0 picks a free loopback port, and the backlog of 4 is enough for the wrapper's
        // connections.
        try (ServerSocket playlists = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            wrapper.startPlayback(new String[]{playlist(playlists), stream()});
            Socket loading = accept(playlists);
            wrapper.pausePlayback();
            // The wrapper closes its unanswered playlist connection once paused. The 1.5 s of
            // idling then gives any late callback time to act, and the state must still be paused.
            awaitClosed(loading);
            AppHost.idleFor(1500);
            assertEquals(MediaPlayerWrapper.STATE_PAUSED, wrapper.getState());
        }
        wrapper.release();
    }

    @Test
    public void aPlaylistThatArrivesAfterReleaseIsNotPlayed() throws Exception {
        List<Integer> states = new ArrayList<>();
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(RuntimeEnvironment.getApplication(), recorder(states));
        try (ServerSocket playlists = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            wrapper.startPlayback(new String[]{playlist(playlists)});
            Socket loading = accept(playlists);
            wrapper.release();
            // The answer comes only after release and names a playable stream, yet the recorded
            // states must never include STATE_PLAYING.
            answer(loading, stream() + "\n");
            AppHost.idleFor(1500);
            assertFalse(states.contains(MediaPlayerWrapper.STATE_PLAYING));
        }
    }

    @Test
    public void theOldWrapperStartsANewListAtItsFirstLinkWhileAPlaylistLoads() throws Exception {
        ru.lanneria.radio.MediaPlayerWrapper wrapper = oldWrapper(new ArrayList<>());
        try (ServerSocket playlists = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            wrapper.startPlayback(new String[]{playlist(playlists)});
            Socket loading = accept(playlists);
            // The new list's first link is a stream on the stub server, and the second is station
            // 2's stream.
            String[] next = {stream(), "http://127.0.0.1:" + HostRunner.server().httpPort() + "/stream/2"};
            wrapper.startPlayback(next);
            awaitClosed(loading);
            AppHost.idleFor(1500);
            // The first link of the new list must be current, not the abandoned playlist's stream
            // or the second link.
            assertEquals(next[0], wrapper.getCurrentUrl());
        }
        wrapper.release();
    }

    @Test
    public void theOldWrapperGivesUpFocusAndThePlaylistLoadOnRelease() throws Exception {
        List<Integer> states = new ArrayList<>();
        ru.lanneria.radio.MediaPlayerWrapper wrapper = oldWrapper(states);
        try (ServerSocket playlists = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            wrapper.startPlayback(new String[]{playlist(playlists)});
            Socket loading = accept(playlists);
            wrapper.release();
            answer(loading, stream() + "\n");
            AppHost.idleFor(1500);
            assertFalse(states.contains(ru.lanneria.radio.MediaPlayerWrapper.STATE_PLAYING));
        }
        AudioManager audioManager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // The listener of the last focus request must be the very one that was abandoned, so
        // release gave up the focus it had taken.
        assertSame(shadowOf(audioManager).getLastAudioFocusRequest().listener,
                shadowOf(audioManager).getLastAbandonedAudioFocusListener());
    }

    /**
     * Records every status change of the older wrapper into states and ignores metadata.
     */
    private static ru.lanneria.radio.MediaPlayerWrapper oldWrapper(List<Integer> states) {
        return new ru.lanneria.radio.MediaPlayerWrapper(RuntimeEnvironment.getApplication(),
                new ru.lanneria.radio.MediaPlayerWrapper.Listener() {
                    @Override
                    public void onStatusChanged(int state) {
                        states.add(state);
                    }

                    @Override
                    public void onMetaDataReceived(String artist, String song) {
                    }
                });
    }

    /**
     * Records status changes for the newer wrapper and ignores metadata.
     */
    private static MediaPlayerWrapper.Listener recorder(List<Integer> states) {
        return new MediaPlayerWrapper.Listener() {
            @Override
            public void onMetaDataReceived(String title, String artist) {
            }

            @Override
            public void onStatusChanged(int status) {
                states.add(status);
            }
        };
    }

    private static String stream() throws IOException {
        return "http://127.0.0.1:" + HostRunner.server().httpPort() + "/stream/3/0";
    }

    /** A playlist on a server that answers only when the test says so. */
    private static String playlist(ServerSocket server) {
        return "http://127.0.0.1:" + server.getLocalPort() + "/slow.m3u";
    }

    /** Runs the posted link switch, then takes the connection it opens for the playlist. */
    private static Socket accept(ServerSocket server) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        // With the timeout, a wrapper that never connects fails the test with
        // SocketTimeoutException instead of blocking it.
        server.setSoTimeout(10_000);
        return server.accept();
    }

    /**
     * Reads until end of stream, the sign that the client closed the connection. A reset counts as
     * closed too, while a read that stays open past 10 s throws and fails the test.
     */
    private static void awaitClosed(Socket socket) throws IOException {
        socket.setSoTimeout(10_000);
        try (InputStream in = socket.getInputStream()) {
            while (in.read() != -1) {
            }
        } catch (SocketException e) {
            // reset by the client
        }
    }

    private static void answer(Socket socket, String body) {
        try (Socket s = socket) {
            // Content-Length counts characters, which equals the byte count here because the
            // bodies are plain ASCII links. Closing the socket ends the response.
            s.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length()
                    + "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // the client gave the call up
        }
    }
}
