// Stub standing in for the outside servers of the app: the radio API server (ApiServer) and the
// stream/artwork/iTunes-search HTTP server (MediaServer), both on 127.0.0.1 and both working from
// one data file (stubs/server/data.json).
package stubserver;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class StubServer {

    /** The data file, relative to the project folder (the working directory of runs and tests). */
    public static final File DATA_FILE = new File("stubs/server/data.json");

    private final StubData data;
    private final MediaServer http;
    private final ApiServer api;

    private StubServer(File dataFile, int apiPort, int httpPort) throws IOException {
        data = new StubData(dataFile);
        http = new MediaServer(data, httpPort);
        data.httpBase = "http://127.0.0.1:" + http.port();
        try {
            api = new ApiServer(data, apiPort);
        } catch (IOException e) {
            http.close();
            throw e;
        }
    }

    /** Both servers on free ports. */
    public static StubServer start(File dataFile) throws IOException {
        return new StubServer(dataFile, 0, 0);
    }

    public static StubServer start(File dataFile, int apiPort, int httpPort) throws IOException {
        return new StubServer(dataFile, apiPort, httpPort);
    }

    public int apiPort() {
        return api.port();
    }

    public int httpPort() {
        return http.port();
    }

    /** Points the app's settings (system properties) at this server. */
    public void useForApp() {
        System.setProperty("radio.api.host", "127.0.0.1");
        System.setProperty("radio.api.port", String.valueOf(apiPort()));
        System.setProperty("radio.itunes.url", data.httpBase + "/search");
    }

    public void close() {
        api.close();
        http.close();
    }

    /** Test hook: breaks every open API connection (the server keeps listening). */
    public void dropConnections() {
        api.dropConnections();
    }

    /** Test hook: "Artist - Title" that the station plays now. */
    public String nowPlaying(long aid) {
        StubData.Song song = data.songAt(data.stations.get(aid), data.slot(System.currentTimeMillis()));
        return song.artist + " - " + song.title;
    }

    /** How long each song plays (song_period_ms of the data file). */
    public long songPeriodMillis() {
        return data.period;
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Arguments: [apiPort [httpPort [dataFile]]], by default 8081, 8082 and DATA_FILE. */
    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 2 ? new File(args[2]) : DATA_FILE,
                args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Integer.parseInt(args[1]) : 8082);
        System.out.println("Stub API server on 127.0.0.1:" + server.apiPort()
                + ", stub HTTP server on " + server.data.httpBase);
        Thread.currentThread().join();
    }
}
