// Stub standing in for the radio API server: TCP frames with a 4-byte big-endian length, each
// request the URL query string of BaseRequest, each answer a JSON object with its "id" and
// "response"; an empty frame is a ping and gets an empty frame back. Answers are computed from
// the stub data and what the clients did (sessions, favorites, likes, what each session plays).
package stubserver;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.json.JSONObject;

/**
 * Each connection gets a daemon thread that reads frames and answers them in order. The ticker
 * first runs 20 ms after the next schedule slot begins and then once per period. It pushes a frame
 * holding only {"metadata": {title, artist}} to each connection whose playing station changed
 * song, and the synchronized Conn.send keeps pushes and answers from interleaving. Favorites and
 * likes belong to the user id set by radio.startSession (before it, every connection shares the
 * empty id) and are listed newest first. Lists are paged by offset and count, 63 by default, with
 * total_count the unpaged size; dropConnections closes sockets but keeps accepting.
 */
final class ApiServer {

    /** What the server keeps per user id: favorite station ids and liked track ids, oldest first. */
    private static final class User {
        final Set<Long> favorites = new LinkedHashSet<>();
        final Set<String> liked = new LinkedHashSet<>();
    }

    private final class Conn {
        final Socket socket;
        final DataOutputStream out;
        volatile String userId = "";
        volatile StubData.Station playing;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        synchronized void send(byte[] frame) throws IOException {
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
        }
    }

    private final StubData data;
    private final ServerSocket serverSocket;
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "stub-api-ticker"));

    ApiServer(StubData data, int port) throws IOException {
        this.data = data;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptLoop, "stub-api-accept").start();
        // Songs change at the same moments on every station: slot boundaries of the schedule.
        long now = System.currentTimeMillis();
        long firstChange = data.slotStart(data.slot(now) + 1) - now + 20;
        ticker.scheduleAtFixedRate(this::pushSongChanges, firstChange, data.period, TimeUnit.MILLISECONDS);
    }

    static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void close() {
        ticker.shutdownNow();
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        dropConnections();
    }

    void dropConnections() {
        for (Conn conn : conns) {
            try {
                conn.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Conn conn = new Conn(socket);
                conns.add(conn);
                daemon(() -> serve(conn), "stub-api-conn").start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Conn conn) {
        try (Socket socket = conn.socket) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                conn.send(frame.length == 0 ? frame : answer(conn, new String(frame, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            conns.remove(conn);
        }
    }

    private void pushSongChanges() {
        long slot = data.slot(System.currentTimeMillis());
        for (Conn conn : conns) {
            StubData.Station station = conn.playing;
            if (station != null && data.songAt(station, slot) != data.songAt(station, slot - 1)) {
                StubData.Song song = data.songAt(station, slot);
                Map<String, Object> metadata = StubServer.obj("title", song.title, "artist", song.artist);
                try {
                    conn.send(new JSONObject(StubServer.obj("metadata", metadata)).toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static int intParam(Map<String, String> q, String name, int fallback) {
        String value = q.get(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static <T> void page(Map<String, Object> answer, List<T> all, int offset, int count, Function<T, Object> toJson) {
        List<Object> page = new ArrayList<>();
        for (int i = Math.max(offset, 0); i < all.size() && i < offset + count; i++) {
            page.add(toJson.apply(all.get(i)));
        }
        answer.put("response", page);
        answer.put("total_count", all.size());
    }

    private User user(Conn conn) {
        return users.computeIfAbsent(conn.userId, id -> new User());
    }

    /** The track a like names: by trackId, or by artist and title. */
    private StubData.Song likedTrack(Map<String, String> q) {
        return q.containsKey("trackId") ? data.trackById(q.get("trackId"))
                : data.track(q.getOrDefault("artist", ""), q.getOrDefault("title", ""), "");
    }

    private byte[] answer(Conn conn, String query) throws UnsupportedEncodingException {
        Map<String, String> q = parseQuery(query);
        Map<String, Object> answer = StubServer.obj("id", intParam(q, "id", -1));
        String iso = q.get("iso_code"), region = q.get("region_id");
        int offset = intParam(q, "offset", 0), count = intParam(q, "count", 63);
        User user = user(conn);
        String method = q.getOrDefault("method", "");
        switch (method) {
            case "radio.startSession": {
                String userId = q.get("userId");
                if (userId == null || userId.isEmpty()) {
                    userId = UUID.randomUUID().toString();
                    answer.put("newUserId", userId);
                }
                conn.userId = userId;
                answer.put("response", StubServer.obj("userId", userId));
                break;
            }
            case "radio.getCategories":
                answer.put("response", data.categoriesOf(iso, region));
                break;
            case "radio.getCategory":
                page(answer, data.stationsIn(intParam(q, "categoryId", 0), iso, region), offset, count, data::stationJson);
                break;
            case "radio.getGenre":
                page(answer, data.stationsIn(intParam(q, "genreId", 0), iso, region), offset, count, data::stationJson);
                break;
            case "radio.searchStation":
                page(answer, data.search(q.get("q"), iso, region), offset, count, data::stationJson);
                break;
            case "radio.getFavorites": {
                List<StubData.Station> favorites = new ArrayList<>();
                synchronized (user) {
                    for (Long aid : user.favorites) {
                        favorites.add(0, data.stations.get(aid));
                    }
                }
                page(answer, favorites, offset, count, data::stationJson);
                break;
            }
            case "radio.didAddStationToFavorites":
            case "radio.didRemoveStationFromFavorites": {
                long aid = Long.parseLong(q.get("stationId"));
                synchronized (user) {
                    if (method.startsWith("radio.didAdd") && data.stations.containsKey(aid)) {
                        user.favorites.add(aid);
                    } else {
                        user.favorites.remove(aid);
                    }
                }
                answer.put("response", true);
                break;
            }
            case "radio.startPlaying":
                conn.playing = data.stations.get(Long.parseLong(q.get("stationId")));
                answer.put("response", true);
                break;
            case "radio.stopPlaying": {
                StubData.Station playing = conn.playing;
                if (playing != null && playing.aid == Long.parseLong(q.get("stationId"))) {
                    conn.playing = null;
                }
                answer.put("response", true);
                break;
            }
            case "radio.didLikeTrack":
            case "radio.didUnlikeTrack": {
                StubData.Song song = likedTrack(q);
                synchronized (user) {
                    if (song != null && method.equals("radio.didLikeTrack")) {
                        user.liked.add(song.id);
                    } else if (song != null) {
                        user.liked.remove(song.id);
                    }
                }
                answer.put("response", true);
                break;
            }
            case "radio.getLikedTracks": {
                List<StubData.Song> liked = new ArrayList<>();
                synchronized (user) {
                    for (String id : user.liked) {
                        liked.add(0, data.trackById(id));
                    }
                }
                page(answer, liked, offset, count, song -> StubServer.obj("track_id", song.id,
                        "cover_link", data.artUrl(song), "artist", song.artist, "title", song.title, "previewLink", ""));
                break;
            }
            case "radio.getPlayedSongs": {
                StubData.Station station = data.stations.get(Long.parseLong(q.get("stationId")));
                List<Long> slots = new ArrayList<>();
                for (long slot = data.slot(System.currentTimeMillis()); station != null && slot >= 0; slot--) {
                    slots.add(slot);
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                page(answer, slots, offset, count, slot -> {
                    StubData.Song song = data.songAt(station, slot);
                    boolean liked;
                    synchronized (user) {
                        liked = user.liked.contains(song.id);
                    }
                    return StubServer.obj("track_id", song.id, "title", song.title, "artist", song.artist,
                            "genre", song.genre, "cover_link", data.artUrl(song), "previewLink", "",
                            "is_liked", liked, "timestamp", format.format(new Date(data.slotStart(slot))));
                });
                break;
            }
            case "getCountries":
                answer.put("response", data.countries);
                break;
            case "getRegions":
                answer.put("response", data.regions.getOrDefault(q.get("country_iso_code"), new ArrayList<>()));
                break;
            default:
                answer.put("error", "unknown method " + method);
        }
        return new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
    }
}
