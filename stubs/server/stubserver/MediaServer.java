// Stub standing in for the stream, artwork and iTunes-search HTTP servers: each station's ICY
// stream (/stream/<aid>[/<n>], the song title changing with the station's schedule), .m3u
// playlists (/playlist/<aid>.m3u), station logos (/logo/<aid>.png) and song artwork
// (/art/<name>/<W>x<H>bb.png) as solid PNGs, and /search in the form of the iTunes search API,
// answered from the artwork catalogue of the stub data.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

/**
 * Requests run on the cached daemon pool and are routed by path segment, a station id being 1 to
 * 18 digits naming a known aid; anything else, /dead/ links included, gets a 404 with no body. A
 * stream writes 1024 zero bytes every 64 ms, about 16 KB/s, and ends after ten minutes. Asked with
 * Icy-MetaData: 1, it adds a metadata block after each write: a zero byte while the title is
 * unchanged, otherwise the StreamTitle text zero-padded to 16-byte units, so 40 bytes give length
 * byte 3 and 48 bytes. The /<n> of a stream path is ignored.
 */
final class MediaServer {

    static final int META_INTERVAL = 1024;
    /** A stream ends after this long, so a forgotten client does not hold a thread forever. */
    static final long MAX_STREAM_MILLIS = 10 * 60_000;

    private final StubData data;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> ApiServer.daemon(r, "stub-http"));

    MediaServer(StubData data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            StubData.Station station = path.length > 2 ? station(path[2].replaceFirst("\\.(png|m3u)$", "")) : null;
            if (path.length > 2 && path.length < 5 && path[1].equals("stream") && station != null) {
                stream(exchange, station);
            } else if (path.length == 3 && path[1].equals("playlist") && path[2].endsWith(".m3u") && station != null) {
                String body = data.httpBase + "/stream/" + station.aid + "\n";
                send(exchange, "audio/x-mpegurl", body.getBytes(StandardCharsets.UTF_8));
            } else if (path.length == 3 && path[1].equals("logo") && path[2].endsWith(".png") && station != null) {
                send(exchange, "image/png", png(128, 128, station.title));
            } else if (path.length == 4 && path[1].equals("art") && data.artwork.containsKey(path[2])
                    && path[3].matches("\\d{1,3}x\\d{1,3}bb\\.png")) {
                String[] size = path[3].replace("bb.png", "").split("x");
                send(exchange, "image/png", png(Math.max(1, Integer.parseInt(size[0])), Math.max(1, Integer.parseInt(size[1])), path[2]));
            } else if (exchange.getRequestURI().getPath().equals("/search")) {
                send(exchange, "text/javascript; charset=utf-8", search(exchange.getRequestURI().getRawQuery()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private StubData.Station station(String aid) {
        return aid.matches("\\d{1,18}") ? data.stations.get(Long.parseLong(aid)) : null;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Audio filler at 16 KB/s; with Icy-MetaData: 1 a metadata block after every META_INTERVAL bytes. */
    private void stream(HttpExchange exchange, StubData.Station station) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] audio = new byte[META_INTERVAL];
        String sent = null;
        long end = System.currentTimeMillis() + MAX_STREAM_MILLIS;
        try {
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                if (icy) {
                    StubData.Song song = data.songAt(station, data.slot(System.currentTimeMillis()));
                    String title = song.artist + " - " + song.title;
                    if (title.equals(sent)) {
                        out.write(0);
                    } else {
                        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
                        int blocks = (text.length + 15) / 16;
                        out.write(blocks);
                        out.write(Arrays.copyOf(text, blocks * 16));
                        sent = title;
                    }
                }
                out.flush();
                Thread.sleep(64);
            }
        } catch (InterruptedException e) {
            // server closing
        } catch (IOException e) {
            // the client closed the stream
        }
    }

    /** The iTunes search form: every word of term must be a word of the song's "artist title". */
    private byte[] search(String rawQuery) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 50;
        String entity = q.getOrDefault("entity", "musicTrack");
        List<String> terms = words(q.getOrDefault("term", ""));
        List<Object> results = new ArrayList<>();
        for (Map.Entry<String, StubData.Song> art : data.artwork.entrySet()) {
            StubData.Song song = art.getValue();
            if (results.size() < limit && !terms.isEmpty() && entity.equals("musicTrack")
                    && words(song.artist + " " + song.title).containsAll(terms)) {
                results.add(StubServer.obj("wrapperType", "track", "kind", "song",
                        "artistName", song.artist, "trackName", song.title, "primaryGenreName", song.genre,
                        "artworkUrl100", data.artUrl(song)));
            }
        }
        return new JSONObject(StubServer.obj("resultCount", results.size(), "results", results)).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }
        return words;
    }

    /** A solid RGB PNG whose colour is derived from the key. */
    static byte[] png(int width, int height, String key) throws IOException {
        int rgb = key.hashCode() * 0x9E3779B1;
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                z.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(width);
        h.writeInt(height);
        h.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        out.writeInt(body.length);
        out.write(name);
        out.write(body);
        out.writeInt((int) crc.getValue());
    }
}
