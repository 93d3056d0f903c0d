package ru.lanneria.radio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;

import stubserver.StubServer;

@RunWith(HostRunner.class)
public class MediaPlayerWrapperTest {

    @Test
    public void aLinkThatEndsGivesWayToTheNextAndPlaylistsAreExpandedInPlace() throws Exception {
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
        AppHost.idleUntil(() -> wrapper.getState() == MediaPlayerWrapper.STATE_PLAYING
                && wrapper.getCurrentUrl().equals(base + "/stream/2") && songs.contains(server.nowPlaying(2)));

        wrapper.pausePlayback();
        assertEquals(MediaPlayerWrapper.STATE_PAUSED, wrapper.getState());
        assertFalse(wrapper.isPlaying());
        wrapper.release();
    }
}
