/*
 * Runs RadioAPIConnection against the host runner's server. A connection is built with a listener,
 * connect() opens a session that onConnectionEstablished reports, and each request passed to
 * sendNextRequest calls back with its parsed answer. The session event and every answer append to
 * the shared events list, so the tests assert on its order and size. They cover answers reaching
 * their own requests, pings, requests queued while no link is open, and how disconnect() interacts
 * with automatic reconnecting.
 */
package ru.lanneria.radio.network.apiclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanneria.radio.AppHost;
import ru.lanneria.radio.HostRunner;
import ru.lanneria.radio.models.Region;
import ru.lanneria.radio.network.requests.AddLikedTrackRequest;
import ru.lanneria.radio.network.requests.BaseRequest;
import ru.lanneria.radio.network.requests.GetCountriesRequest;
import ru.lanneria.radio.network.requests.GetLikedTracksRequest;
import ru.lanneria.radio.network.requests.GetRegionsRequest;

@RunWith(HostRunner.class)
public class RadioAPIConnectionTest {

    /**
     * Filled by the listener and by the request callbacks. JUnit makes a new instance for each
     * test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void answersFindTheirRequestsPingsAreAnsweredAndWaitingRequestsGoAgainAfterReconnecting() throws Exception {
        RadioAPIConnection connection = new RadioAPIConnection(RuntimeEnvironment.getApplication(), new RadioAPIConnection.Listener() {
            @Override
            public void onConnectionError() {
            }

            @Override
            public void onConnectionEstablished() {
                events.add("session");
            }
        });
        connection.connect();
        AppHost.idleUntil(() -> events.contains("session"));

        // Three requests go out back to back, and the answers must come in sending order. RU and
        // KZ give different region names, so a swapped match would change the list.
        connection.sendNextRequest(new GetRegionsRequest("RU", this::names));
        connection.sendNextRequest(new GetCountriesRequest(this::names));
        connection.sendNextRequest(new GetRegionsRequest("KZ", this::names));
        AppHost.idleUntil(() -> events.size() == 4);
        assertEquals(Arrays.asList("session", "Москва, Санкт-Петербург", "Россия, Казахстан", "Алматы"), events);

        // The first ping goes 5 s after the session opens; its pong cancels the 10 s wait for it.
        AppHost.idleFor(6_000);
        // Moving the main looper 11 s ahead passes the 10 s pong wait. The request that follows
        // must still be answered within 2 s, which shows the link was kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        connection.sendNextRequest(new GetRegionsRequest("KZ", this::names));
        AppHost.idleUntil(() -> events.size() == 5, 2_000);

        // The server breaks the link: a request made meanwhile goes once the new session is open.
        HostRunner.server().dropConnections();
        // This request is sent right after the drop, before any new session opens. Reaching seven
        // events means a fresh "session" and then the RU answer, in that order.
        connection.sendNextRequest(new GetRegionsRequest("RU", this::names));
        AppHost.idleUntil(() -> events.size() == 7, 20_000);
        assertEquals(Arrays.asList("session", "Москва, Санкт-Петербург"), events.subList(5, 7));
        connection.disconnect();
    }

    @Test
    public void aRequestWithoutListenerMadeBeforeTheLinkOpensGoesWithTheSession() throws Exception {
        RadioAPIConnection connection = connection();
        // Queued before connect() and given no listener, so it adds nothing to events. The
        // liked-tracks total of 1 later shows that it went out once the session opened.
        connection.sendNextRequest(new AddLikedTrackRequest("Северный Ветер", "Рассвет"));
        connection.connect();
        AppHost.idleUntil(() -> events.contains("session"));
        connection.sendNextRequest(new GetLikedTracksRequest(0, 10, (request, page) -> events.add("liked " + page.totalCount)));
        AppHost.idleUntil(() -> events.size() == 2);
        assertEquals(Arrays.asList("session", "liked 1"), events);
        connection.disconnect();
    }

    @Test
    public void aManualDisconnectHoldsWhileReconnectingAndEndsWithTheNextConnect() throws Exception {
        RadioAPIConnection connection = connection();
        connection.connect();
        AppHost.idleUntil(() -> events.size() == 1);
        connection.disconnect();
        // The connection's nioSocket field, read by reflection, becomes null once the link is
        // closed.
        AppHost.idleUntil(() -> ReflectionHelpers.getField(connection, "nioSocket") == null);
        // Connected again, a broken link is opened again.
        connection.connect();
        AppHost.idleUntil(() -> events.size() == 2);
        HostRunner.server().dropConnections();
        // Dropping the link of the reconnected session yields a third "session" event, so
        // automatic reconnecting is active again after the second connect().
        AppHost.idleUntil(() -> events.size() == 3, 20_000);

        // Disconnected while it waits to reconnect: no new link.
        HostRunner.server().dropConnections();
        AppHost.idleUntil(() -> ReflectionHelpers.getField(connection, "nioSocket") == null);
        // The socket is already gone and the reconnect is pending. disconnect() in that window
        // must stop it, so 12 s of idling adds no fourth session.
        AppHost.idleFor(500);
        connection.disconnect();
        AppHost.idleFor(12_000);
        assertEquals(3, events.size());
    }

    private RadioAPIConnection connection() {
        return new RadioAPIConnection(RuntimeEnvironment.getApplication(), new RadioAPIConnection.Listener() {
            @Override
            public void onConnectionError() {
            }

            @Override
            public void onConnectionEstablished() {
                events.add("session");
            }
        });
    }

    /**
     * Joins the region names with ", " into a single event, so one answer becomes one comparable
     * string.
     */
    private void names(BaseRequest request, List<Region> regions) {
        List<String> names = new ArrayList<>();
        for (Region region : regions) {
            names.add(region.name);
        }
        events.add(String.join(", ", names));
    }
}
