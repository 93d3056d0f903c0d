package ru.lanneria.radio.network.service;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import naga.NIOSocket;
import naga.SocketObserverAdapter;
import naga.eventmachine.EventMachine;
import naga.packetreader.RegularPacketReader;
import naga.packetwriter.RegularPacketWriter;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lanneria.radio.RadioPreferences;
import ru.lanneria.radio.models.ServerNotification;
import ru.lanneria.radio.models.Session;
import ru.lanneria.radio.network.requests.BaseRequest;
import ru.lanneria.radio.network.requests.SessionRequest;

/**
 * Keeps one socket to the server on a naga EventMachine: sends a session request on every open,
 * pings to detect a dead link, and reopens the socket after failures until disconnect() is called.
 */
public class Connection {

    public interface ServerNotificationListener {
        void onServerNotificationReceived(ServerNotification serverNotification);
    }

    public interface Listener {
        void onConnectionEstablished();

        void onConnectionError();
    }

    private static final String TAG = Connection.class.getSimpleName();
    /**
     * Each reconnect attempt waits this long, blocking the event machine thread while it sleeps.
     */
    private static final long RECONNECTION_DELAY = 10 * 1000;
    private static final long PING_INTERVAL_MILLIS = 60 * 1000;
    /**
     * With a 60 s ping interval, a dead link is noticed within about 70 s: up to 60 s until the
     * next ping plus 10 s waiting for the pong.
     */
    private static final long PONG_TIMEOUT_MILLIS = 10 * 1000;

    private final Context context;
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final LinkedList<ServerNotificationListener> serverNotificationListeners = new LinkedList<>();
    private final Handler callbackHandler;

    private EventMachine eventMachine;
    private NIOSocket nioSocket;

    private volatile boolean disconnectedManually = false;
    private volatile boolean sessionEstablished = false;

    private String uuid;
    private String appId;

    /**
     * Requests that have a response listener, and those without one sent while no socket is open,
     * keyed by id, from sending until their response arrives. They survive reconnects and are
     * written again once the next session is accepted.
     */
    private final ConcurrentHashMap<Integer, BaseRequest> requestsHashMap = new ConcurrentHashMap<>();
    private int nextId = 0;

    /**
     * Posted on callbackHandler by sendPing and removed when a pong arrives. If it runs, no pong
     * came in time and the whole event machine is shut down.
     */
    private final Runnable pongWaiterRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                eventMachine.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the nioSocket field when it runs, so it pings whatever socket is current at
            // that moment.
            sendPing(nioSocket);
        }
    };

    private final SocketObserverAdapter socketObserver = new SocketObserverAdapter() {

        @Override
        public void connectionOpened(NIOSocket nioSocket) {
            // Stored so sendNextRequest and RequestRunnable can write. While it is null, requests
            // only wait in requestsHashMap.
            Connection.this.nioSocket = nioSocket;
            sessionEstablished = false;

            Log.d(TAG, "Connection opened");

            // A session request left unanswered by a broken link would keep the new one out of
            // the map, so its response would be dropped.
            for (Integer id : requestsHashMap.keySet()) {
                if (requestsHashMap.get(id) instanceof SessionRequest) {
                    requestsHashMap.remove(id);
                }
            }

            // The session request is written before anything else. Waiting requests are written
            // again only in its response listener.
            final SessionRequest sessionRequest = createSessionRequest();
            prepareRequest(sessionRequest);

            writeRequest(sessionRequest, nioSocket);

            // Send first ping after 5 seconds
            eventMachine.executeLater(pingRunnable, 5000);
        }

        @Override
        public void connectionBroken(NIOSocket nioSocket, Exception exception) {
            // Cleared first so that new requests are only queued while reconnect() is sleeping.
            Connection.this.nioSocket = null;

            Log.e(TAG, "connectionBroken", exception);

            // Start reconnection
            reconnect();
        }

        @Override
        public void packetReceived(NIOSocket socket, byte[] packetBytes) {
            // Check if packet received is a pong (0-length packet)
            if (packetBytes.length == 0) {

                // Immediately inform Handler to stop eventMachine.shutdown() runnable execution.
                Log.d(TAG, "Pong packet received");
                // The pong arrives on the event machine thread, but the timeout lives on
                // callbackHandler, so it is cancelled there by reference.
                callbackHandler.removeCallbacks(pongWaiterRunnable);

                // Send next ping when the PING_INTERVAL_MILLIS is over
                eventMachine.executeLater(pingRunnable, PING_INTERVAL_MILLIS);
                return;
            }

            // Decode the packet
            String packet;
            try {
                packet = new String(packetBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            Log.d(TAG, "[Packet Received] " + packet);

            try {
                final JSONObject json = new JSONObject(packet);
                if (json.has("id")) {
                    final int id = json.getInt("id");
                    Log.d(TAG, "[Packet id] " + id);
                    if (requestsHashMap.containsKey(id)) {
                        final BaseRequest baseRequest = requestsHashMap.get(id);
                        // Removed before parsing so that each id is answered at most once. A
                        // response whose id is not in the map, such as one for a request without a
                        // listener written at once, is dropped.
                        requestsHashMap.remove(id);
                        final Object parsedResponse = baseRequest.parseResponse(json);
                        // Background requests get their response on the event machine thread. All
                        // others get it on the callbackHandler thread.
                        if (baseRequest.processInBackground) {
                            baseRequest.deliverResponse(parsedResponse);
                        } else {
                            callbackHandler.post(new ResponseRunnable(baseRequest, parsedResponse));
                        }
                    }
                } else {
                    // parse server notification
                    final ServerNotification serverNotification = ServerNotification.parse(json);
                    // Packets without an id that do not parse into a notification are ignored.
                    if (serverNotification != null) {
                        callbackHandler.post(new ServerNotificationRunnable(serverNotification));
                    }
                }
            } catch (JSONException e) {
                // A packet that is not valid JSON is logged and dropped. The connection stays
                // open.
                Log.e(TAG, "Exception during parsing packet", e);
            }
        }
    };

    public Connection(Context context, Listener listener) {
        this.context = context;
        this.listeners.add(listener);
        // Bound to the looper of the constructing thread, so Connection must be created on a
        // thread that has one. Responses and notifications are delivered there.
        this.callbackHandler = new Handler();

        // The user id and app id are generated once and persisted, so later sessions reuse them.
        uuid = RadioPreferences.getUserId(context);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            RadioPreferences.setUserId(context, uuid);
        }

        appId = RadioPreferences.getAppId(context);
        if (TextUtils.isEmpty(appId)) {
            appId = UUID.randomUUID().toString();
            RadioPreferences.setAppId(context, appId);
        }
    }

    private SessionRequest createSessionRequest() {
        return new SessionRequest(uuid, appId, new BaseRequest.ResponseListener<Session>() {
            @Override
            public void onResponse(BaseRequest request, Session session) {
                // Only the stored preference is replaced. The uuid field keeps its value for this
                // Connection.
                if (!TextUtils.isEmpty(session.newUserId)) {
                    RadioPreferences.setUserId(context, session.newUserId);
                }

                // Writes again every request still waiting for a response, including those sent
                // before the link broke.
                sessionEstablished = true;
                for (BaseRequest baseRequest : requestsHashMap.values()) {
                    eventMachine.asyncExecute(new RequestRunnable(baseRequest));
                }

                for (Listener listener : listeners) {
                    listener.onConnectionEstablished();
                }
            }
        });
    }

    /**
     * Every call takes a fresh id (0, 1, 2, …), so the ids on the wire never repeat within one
     * Connection; a request still waiting keeps its id, so its response still finds it. Returns
     * false only when the same request object is already waiting, so it is not written twice.
     * Requests without a listener are stored only while no socket is open, to be written after the
     * next session starts.
     */
    private synchronized <T> boolean prepareRequest(BaseRequest<T> request) {
        if (request.getId() == null || requestsHashMap.get(request.getId()) != request) {
            request.setId(nextId++);
        }
        request.setIsoCode(RadioPreferences.getCountryCode(context));
        request.setRegionId(RadioPreferences.getRegionId(context));
        request.setLocale(context.getResources().getConfiguration().locale.getLanguage());
        Log.d(TAG, "[Packet ID] " + request.getId());
        if (request.responseListener != null || nioSocket == null) {
            if (!requestsHashMap.containsValue(request)) {
                requestsHashMap.put(request.getId(), request);
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    public void connect() {
        Log.d(TAG, "Connecting...");
        // A connect after a manual disconnect lets broken links reconnect again.
        disconnectedManually = false;
        // Open and manage socket(s) using a new EventMachine.
        // Here, we are registering with a NIOService that comes with the EventMachine.
        try {
            // A new EventMachine is created on every connect and reconnect. The previous one has
            // been shut down by then.
            eventMachine = new EventMachine();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }

        // Start eventMachine (start a dedicated I/O thread internally via NIOService)
        eventMachine.start();

        // Open a socket and start listening on this particular socket.
        eventMachine.asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    NIOSocket nioSocket = eventMachine.getNIOService().openSocket(System.getProperty("radio.api.host", "socket.example"), Integer.getInteger("radio.api.port", 8081));
                    // Packets are framed by a 4-byte big-endian length header, so an empty packet
                    // is a header announcing length 0.
                    nioSocket.setPacketReader(new RegularPacketReader(4, true));
                    nioSocket.setPacketWriter(new RegularPacketWriter(4, true));
                    nioSocket.listen(socketObserver);
                } catch (Exception e) {
                    e.printStackTrace();

                    try {
                        // After a failed open, the delay is 10 s here plus another 10 s inside
                        // reconnect(), about 20 s before the next attempt.
                        eventMachine.stop();
                        Thread.sleep(RECONNECTION_DELAY);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Start reconnection
                    reconnect();
                }
            }
        });
    }

    public void disconnect() {
        // Set before shutdown so that any reconnect() running afterwards stops instead of calling
        // connect().
        disconnectedManually = true;

        Log.d(TAG, "Disconnecting...");

        try {
            eventMachine.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addListener(Listener connectionListener) {
        if (!listeners.contains(connectionListener)) {
            this.listeners.add(connectionListener);
        }
    }

    public void removeListener(Listener connectionListener) {
        if (listeners.contains(connectionListener)) {
            listeners.remove(connectionListener);
        }
    }

    public void addServerNotificationListener(ServerNotificationListener listener) {
        if (!serverNotificationListeners.contains(listener)) {
            serverNotificationListeners.add(listener);
        }
    }

    public void removeServerNotificationListener(ServerNotificationListener listener) {
        if (serverNotificationListeners.contains(listener)) {
            serverNotificationListeners.remove(listener);
        }
    }

    public <T> void sendNextRequest(BaseRequest<T> request) {
        if (prepareRequest(request)) {
            // Without an open socket, or before the session answers, a waiting request stays
            // queued until the next session response.
            if (nioSocket != null && (sessionEstablished || request.responseListener == null)) {
                eventMachine.asyncExecute(new RequestRunnable(request));
            }
        }
    }

    /**
     * Blocks the calling thread for RECONNECTION_DELAY before connecting again. Nothing happens
     * after a manual disconnect.
     */
    private void reconnect() {
        // Stop eventMachine
        try {
            eventMachine.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Start reconnection
        if (!disconnectedManually) {
            // try reconnection after RECONNECTION_DELAY
            try {
                Thread.sleep(RECONNECTION_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // reconnect, unless disconnect() was called while sleeping
            if (!disconnectedManually) {
                connect();
            }
        }
    }

    /**
     * Runs on the event machine thread. The timeout is posted to callbackHandler, where
     * packetReceived cancels it.
     */
    private void sendPing(NIOSocket nioSocket) {
        // Sending an empty packet is a ping.
        nioSocket.write(new byte[0]);
        Log.d(TAG, "Ping sent");

        // Wait PONG_TIMEOUT_MILLIS for pong before shutting down.
        callbackHandler.postDelayed(pongWaiterRunnable, PONG_TIMEOUT_MILLIS);
    }

    private static <T> void writeRequest(final BaseRequest<T> request, NIOSocket nioSocket) {
        final String query = request.getQuery();
        try {
            nioSocket.write(query.getBytes("UTF-8"));
            Log.d(TAG, "[Packet sent] " + query);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private class RequestRunnable<T> implements Runnable {

        private final BaseRequest<T> request;

        public RequestRunnable(BaseRequest<T> request) {
            this.request = request;
        }

        @Override
        public void run() {
            // Uses the socket current when it runs, not when it was queued.
            writeRequest(request, nioSocket);
        }

    }

    private static class ResponseRunnable<T> implements Runnable {

        private final BaseRequest<T> request;
        private final T response;

        public ResponseRunnable(BaseRequest<T> request, T response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public void run() {
            // Runs on the callbackHandler thread.
            request.deliverResponse(response);
        }

    }

    private class ServerNotificationRunnable implements Runnable {

        private final ServerNotification serverNotification;

        public ServerNotificationRunnable(ServerNotification serverNotification) {
            this.serverNotification = serverNotification;
        }

        @Override
        public void run() {
            // Runs on the callbackHandler thread, so listeners are called there.
            for (ServerNotificationListener listener : serverNotificationListeners) {
                listener.onServerNotificationReceived(serverNotification);
            }
        }
    }

}
