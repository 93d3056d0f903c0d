/*
 * Keeps one length-framed TCP link to the radio API server using the naga event machine, and
 * matches JSON replies to outgoing requests by numeric id. Each connect builds a fresh
 * EventMachine, opens the socket on its thread and, once open, writes a session request; requests
 * that expect an answer wait in requestsHashMap and are written only after the session answer
 * arrives, which also notifies the Listener list. Replies and server notifications are handed to
 * callbackHandler, bound to the thread that built the object, unless a request handles its answer
 * in the background. Empty packets serve as ping and pong; a missed pong shuts the event machine
 * down, and a broken link reconnects after a delay unless disconnect() was called.
 */
package ru.lanneria.radio.network.apiclient;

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
import ru.lanneria.radio.network.requests.BaseRequest;
import ru.lanneria.radio.network.requests.SessionRequest;

public class RadioAPIConnection {

    private static final String TAG = RadioAPIConnection.class.getSimpleName();
    /**
     * On a failed open it is used twice, in connect's catch and again inside reconnect, so that
     * path waits 20,000 ms before the next try.
     */
    private static final long RECONNECTION_DELAY = 10_000;
    /**
     * After each pong the next ping is scheduled 60,000 ms later; a ping left without pong for
     * 10,000 ms shuts down the event machine.
     */
    private static final long PING_INTERVAL_MILLIS = 60_000;
    private static final long PONG_TIMEOUT_MILLIS = 10_000;

    private final Context context;
    private EventMachine eventMachine;
    private NIOSocket nioSocket;
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final LinkedList<ServerNotificationListener> serverNotificationListeners = new LinkedList<>();
    /**
     * Requests keyed by id; entries with a response listener stay until a packet with that id
     * arrives, and entries added while no socket existed are written when a session answers.
     * Concurrent because the event machine thread reads it while callers add to it.
     */
    private final ConcurrentHashMap<Integer, BaseRequest> requestsHashMap = new ConcurrentHashMap<>();
    /**
     * Created with new Handler() in the constructor, so it runs on the constructing thread's
     * looper; responses, notifications and the pong timeout all run there.
     */
    private final Handler callbackHandler;
    /**
     * appId and uuid are read from RadioPreferences and, when empty, generated with
     * UUID.randomUUID and saved, so they stay the same across runs and reconnects.
     */
    private String appId;
    private String uuid;
    /**
     * Advanced under prepareRequest's lock and never reset, so ids keep growing across reconnects
     * and wrap to negative values past Integer.MAX_VALUE.
     */
    private int nextId = 0;
    /**
     * Posted by sendPing and cancelled when an empty packet arrives, so it only runs when no pong
     * came within PONG_TIMEOUT_MILLIS.
     */
    private final Runnable pongWaiterRunnable = new Runnable() {
        @Override
        public void run() {
            //Connection was lost!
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
            // Reads the nioSocket field when it fires, so it pings whatever socket is current
            // then.
            sendPing(nioSocket);
        }
    };
    private final SocketObserverAdapter socketObserver = new SocketObserverAdapter() {
        @Override
        public void connectionBroken(NIOSocket nioSocket, Exception exc) {
            // With no socket, prepareRequest keeps every later request, even ones without
            // listener, until the next session answers.
            RadioAPIConnection.this.nioSocket = null;
            Log.e(TAG, "connectionBroken", exc);
            reconnect();
        }

        @Override
        public void connectionOpened(NIOSocket nioSocket) {
            RadioAPIConnection.this.nioSocket = nioSocket;
            // Reset so that requests with a listener sent before the new session answers are
            // queued rather than written.
            sessionEstablished = false;
            Log.d(TAG, "RadioAPIConnection opened");
            //a session request a broken link left unanswered keeps the new one out of the map
            for (Integer id : requestsHashMap.keySet()) {
                if (requestsHashMap.get(id) instanceof SessionRequest) {
                    requestsHashMap.remove(id);
                }
            }
            //send session request
            final SessionRequest sessionRequest = createSessionRequest();
            // The session request goes through prepareRequest so its answer can be matched by id,
            // but is written directly because sendNextRequest would hold it back while
            // sessionEstablished is false.
            prepareRequest(sessionRequest);
            writeRequest(sessionRequest, nioSocket);
            // The first ping goes 5,000 ms after opening; later pings follow each pong.
            eventMachine.executeLater(pingRunnable, 5_000);
        }

        @Override
        public void packetReceived(NIOSocket socket, byte[] packet) {
            // A zero-length packet is the pong; pongWaiterRunnable is removed from
            // callbackHandler, where sendPing posted it.
            if (packet.length == 0) {
                Log.d(TAG, "Pong packet received");
                callbackHandler.removeCallbacks(pongWaiterRunnable);
                eventMachine.executeLater(pingRunnable, PING_INTERVAL_MILLIS);
                return;
            }
            final String textPacket;
            try {
                textPacket = new String(packet, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            Log.d(TAG, "[Packet Received] " + textPacket);
            try {
                final JSONObject packetObject = new JSONObject(textPacket);
                //first, check if it's not ServerNotification
                if (packetObject.has("id")) {
                    // An id missing from the map, such as the answer to a request sent without
                    // listener, is dropped; the entry is removed before parsing so it is answered
                    // once.
                    final int id = packetObject.getInt("id");
                    Log.d(TAG, "[Packet id] " + id);
                    if (requestsHashMap.containsKey(id)) {
                        final BaseRequest request = requestsHashMap.get(id);
                        requestsHashMap.remove(id);
                        //noinspection unchecked
                        final Object response = request.parseResponse(packetObject);
                        // processInBackground requests get their answer on the event machine
                        // thread; others are posted to callbackHandler.
                        if (request.processInBackground) {
                            //noinspection unchecked
                            request.deliverResponse(response);
                        } else {
                            //noinspection unchecked
                            callbackHandler.post(new ResponseRunnable(request, response));
                        }
                    }
                } else {
                    Log.d(TAG, "[ServerNotification] " + textPacket);
                    final ServerNotification notification = ServerNotification.parse(packetObject);
                    // Notifications that ServerNotification.parse returns as null are ignored.
                    if (notification != null) {
                        callbackHandler.post(new ServerNotificationRunnable(notification));
                    }
                }
            } catch (JSONException e) {
                // A JSONException before the entry is removed leaves that request waiting in the
                // map.
                Log.e(TAG, "Exception during parsing packet", e);
            }
        }
    };
    /**
     * Volatile because disconnect() sets it on the caller's thread while reconnect reads it on the
     * event machine thread.
     */
    private volatile boolean disconnectedManually = false;
    /**
     * Set by the session answer and cleared on each open; sendNextRequest reads it from any
     * thread.
     */
    private volatile boolean sessionEstablished = false;

    public RadioAPIConnection(Context context, Listener listener) {
        this.context = context;
        listeners.add(listener);
        callbackHandler = new Handler();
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
        // The callback stores a new user id if one is given, marks the session ready, schedules
        // every waiting request on the event machine and then notifies listeners. The session
        // request was removed from the map before this runs, so it is not sent again.
        return new SessionRequest(uuid, appId, (request, session) -> {
            if (!TextUtils.isEmpty(session.newUserId)) {
                RadioPreferences.setUserId(context, session.newUserId);
            }
            //send other requests
            sessionEstablished = true;
            for (BaseRequest<?> req : requestsHashMap.values()) {
                eventMachine.asyncExecute(new RequestRunnable(req));
            }
            for (Listener listener : listeners) {
                listener.onConnectionEstablished();
            }
        });
    }

    /**
     * Returns true when the caller should write the request: it was newly added to the map, or it
     * needs no answer and a socket exists. Sending the same object again while it still waits
     * keeps its id, finds it already in the map and returns false, so it is not written twice.
     */
    private synchronized <T> boolean prepareRequest(final BaseRequest<T> request) {
        //a request still waiting keeps its id, so its response still finds it
        if (request.getId() == null || requestsHashMap.get(request.getId()) != request) {
            request.setId(nextId++);
        }
        // Each request is stamped with the current country code, region id and language when it is
        // prepared, so preference changes apply to requests prepared afterwards.
        request.setIsoCode(RadioPreferences.getCountryCode(context));
        request.setRegionId(RadioPreferences.getRegionId(context));
        request.setLocale(context.getResources().getConfiguration().locale.getLanguage());
        Log.d(TAG, "[Packet ID] " + request.getId());
        //without a socket, a request without listener also waits for the next session
        if (request.responseListener != null || nioSocket == null) {
            if (!requestsHashMap.containsValue(request)) {
                requestsHashMap.put(request.getId(), request);
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * The thread that calls this sleeps for RECONNECTION_DELAY; connect() then builds a new
     * EventMachine.
     */
    private void reconnect() {
        try {
            eventMachine.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!disconnectedManually) {
            try {
                Thread.sleep(RECONNECTION_DELAY);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //disconnect() may have been called while sleeping
            if (!disconnectedManually) {
                connect();
            }
        }
    }

    private void sendPing(final NIOSocket nioSocket) {
        //an empty packet (only the zeroed 4-byte header) serves as ping
        nioSocket.write(new byte[0]);
        Log.d(TAG, "Ping sent");
        callbackHandler.postDelayed(pongWaiterRunnable, PONG_TIMEOUT_MILLIS);
    }

    /**
     * The packet writer set in connect adds the 4-byte length header, so only the UTF-8 query
     * bytes are passed here.
     */
    private static <T> void writeRequest(final BaseRequest<T> request, final NIOSocket nioSocket) {
        final String packet = request.getQuery();
        try {
            nioSocket.write(packet.getBytes("UTF-8"));
            Log.d(TAG, "[Packet sent] " + packet);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public void addListener(final Listener listener) {
        // Duplicate registrations are ignored in both listener lists.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void addServerNotificationListener(final ServerNotificationListener l) {
        if (!serverNotificationListeners.contains(l)) {
            serverNotificationListeners.add(l);
        }
    }

    public void connect() {
        Log.d(TAG, "Connecting...");
        // Cleared so that a later broken link reconnects again after a previous disconnect().
        disconnectedManually = false;
        try {
            eventMachine = new EventMachine();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        eventMachine.start();
        eventMachine.asyncExecute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Host and port come from the radio.api.host and radio.api.port system
                    // properties when set, else the built-in defaults.
                    final NIOSocket nioSocket = eventMachine.getNIOService().openSocket(System.getProperty("radio.api.host", "app.radio.example"), Integer.getInteger("radio.api.port", 8081));
                    // Both directions frame each packet with a 4-byte length header, which is what
                    // makes an empty packet usable as ping.
                    nioSocket.setPacketReader(new RegularPacketReader(4, true));
                    nioSocket.setPacketWriter(new RegularPacketWriter(4, true));
                    nioSocket.listen(socketObserver);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        // The machine is stopped and the thread waits before reconnect, which
                        // shuts down, waits again and calls connect.
                        eventMachine.stop();
                        Thread.sleep(RECONNECTION_DELAY);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    reconnect();
                }
            }
        });
    }

    public void disconnect() {
        // Set before the shutdown so a reconnect triggered by it does not open a new link.
        disconnectedManually = true;
        Log.d(TAG, "Disconnecting...");
        try {
            eventMachine.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeListener(final Listener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void removeServerNotificationListener(final ServerNotificationListener l) {
        if (serverNotificationListeners.contains(l)) {
            serverNotificationListeners.remove(l);
        }
    }

    public <T> void sendNextRequest(final BaseRequest<T> request) {
        // The write happens on the event machine thread through RequestRunnable; a request kept in
        // the map but not written here is sent by the session callback.
        if (prepareRequest(request)) {
            //a waiting request made before the session answers goes with the session's requests
            if (nioSocket != null && (sessionEstablished || request.responseListener == null)) {
                eventMachine.asyncExecute(new RequestRunnable<>(request));
            }
        }
    }

    /**
     * Registered through the constructor or addListener; onConnectionEstablished is called from
     * the session answer's callback after waiting requests have been scheduled.
     */
    public interface Listener {
        void onConnectionError();

        void onConnectionEstablished();
    }

    public interface ServerNotificationListener {
        void onServerNotificationReceived(ServerNotification notification);
    }

    /**
     * Posted to callbackHandler, so notification listeners run on that thread in registration
     * order.
     */
    private class ServerNotificationRunnable implements Runnable {
        private final ServerNotification serverNotification;

        public ServerNotificationRunnable(ServerNotification serverNotification) {
            this.serverNotification = serverNotification;
        }

        @Override
        public void run() {
            //Gonna notify serverNotificationListeners
            for (ServerNotificationListener l : serverNotificationListeners) {
                l.onServerNotificationReceived(serverNotification);
            }
        }
    }

    /**
     * Static because it needs nothing from the connection; it carries a parsed answer to
     * callbackHandler's thread.
     */
    private static class ResponseRunnable<T> implements Runnable {
        private final BaseRequest<T> request;
        private final T response;

        public ResponseRunnable(BaseRequest<T> request, T response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public void run() {
            request.deliverResponse(response);
        }
    }

    /**
     * An inner class, so run() reads the current nioSocket when the event machine executes it, not
     * when it was queued.
     */
    private class RequestRunnable<T> implements Runnable {
        private final BaseRequest<T> request;

        public RequestRunnable(BaseRequest<T> request) {
            this.request = request;
        }

        @Override
        public void run() {
            writeRequest(request, nioSocket);
        }
    }
}
