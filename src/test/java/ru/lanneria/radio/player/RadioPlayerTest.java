/*
 * Checks RadioPlayer's song reports against the stub server: once the server names songs for the
 * station it was told of, those replace the stream's own titles, and repeated or untidy server
 * titles are cleaned and reported once. Songs arrive through onSongInfoChanged as artist and
 * title, which the test joins with a hyphen in the order they come; the cover and state callbacks
 * are ignored.
 */
package ru.lanneria.radio.player;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.RadioApplication;
import ru.lanneria.radio.models.Station;
import ru.lanneria.radio.network.apiclient.RadioAPIConnection;
import ru.lanneria.radio.utility.StringUtility;

import stubserver.StubServer;

@RunWith(HostRunner.class)
public class RadioPlayerTest {

    @Test
    public void serverSongsWinOverTheStreamRepeatsAreDroppedAndTitlesCleaned() throws Exception {
        StubServer server = HostRunner.server();
        RadioPlayer player = new RadioPlayer(RuntimeEnvironment.getApplication(), RadioApplication.radioAPIClient, 100);
        List<String> songs = new ArrayList<>();
        player.addPlaybackListener(new RadioPlayer.PlaybackListener() {
            @Override
            public void onCoverLinkChanged(long stationId, String link) {
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
            }

            @Override
            public void onSongInfoChanged(long stationId, String artist, String title) {
                songs.add(artist + " - " + title);
            }
        });
        // The server is told of station 1 while the stream is station 3's: the two name other songs.
        player.play(new Station(new JSONObject().put("aid", 1).put("title", "Радио Рассвет").put("cover_link", "")
                .put("links", new JSONArray().put("http://127.0.0.1:" + server.httpPort() + "/stream/3/0"))), -2);
        // The station's id is 1 but its only link is station 3's stream, so stream titles and
        // server titles name different songs: the stream's song is heard first, then station 1's
        // song must become the latest report.
        AppHost.idleUntil(() -> songs.contains(playing(server, 3)));
        AppHost.idleUntil(() -> songs.get(songs.size() - 1).equals(playing(server, 1)));
        int first = songs.size();
        // At the next song change the stream's new title is passed over.
        AppHost.idleUntil(() -> songs.size() > first);
        // After one more change, half a second lets any late stream title arrive; exactly one new
        // entry, the server's, shows the stream's title was passed over.
        AppHost.idleFor(500);
        assertEquals(playing(server, 1), songs.get(songs.size() - 1));
        assertEquals(first + 1, songs.size());

        // The player's private listener is taken by reflection so notifications can be fed to it
        // directly.
        RadioAPIConnection.ServerNotificationListener fromServer =
                ReflectionHelpers.getField(player, "serverNotificationListener");
        songs.clear();
        Metadata song = new Metadata(new JSONObject().put("artist", "стальной город").put("title", "гроза[2]:"));
        // The same notification twice is reported once; the third differs only by case and the
        // bracketed suffix, so after cleaning it is a repeat too.
        fromServer.onServerNotificationReceived(song);
        fromServer.onServerNotificationReceived(song);
        fromServer.onServerNotificationReceived(new Metadata(new JSONObject().put("artist", "Стальной Город").put("title", "Гроза")));
        List<String> expected = new ArrayList<>();
        expected.add("Стальной Город - Гроза");
        assertEquals(expected, songs);
        player.release();
    }

    private static String playing(StubServer server, long station) {
        // Capitalizes the server's song the way the player's reports appear, so the strings
        // compare equal.
        return StringUtility.capitalize(server.nowPlaying(station));
    }
}
