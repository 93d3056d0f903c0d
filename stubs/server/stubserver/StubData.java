// Stub data behind the stand-ins for the radio API server and the stream/artwork/iTunes-search
// HTTP server: countries, categories, stations, their songs and the artwork catalogue of
// data.json, and each station's song schedule on the server clock.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor reads data.json once; a station with a generate object expands to count stations
 * with aids from first_aid and its title format filled with 1, 2 and so on. Every song, of a
 * station or of the artwork, goes through track, so one artist and title, compared lowercase, is
 * one Song with ids t1, t2 in first-seen order. Slots count periods since construction, and a
 * station plays song (slot + aid) mod its song count, so with 4 songs station 3 in slot 7 plays
 * the third. Unknown countries fall back to default_country, and httpBase must be set before
 * stationJson or artUrl build links.
 */
final class StubData {

    static final class Song {
        final String id, artist, title, genre;
        String art;

        Song(String id, String artist, String title, String genre) {
            this.id = id;
            this.artist = artist;
            this.title = title;
            this.genre = genre;
        }
    }

    static final class Category {
        int id, type;
        String title;
        boolean isDefault;
        List<String> countries;
    }

    static final class Station {
        long aid;
        String title;
        List<String> countries, regions, links;
        List<Integer> in;
        boolean blocked, logo;
        final List<Song> songs = new ArrayList<>();
    }

    final long start = System.currentTimeMillis();
    final long period;
    final String defaultCountry;
    final List<Map<String, Object>> countries = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> regions = new HashMap<>();
    final List<Category> categories = new ArrayList<>();
    final Map<Long, Station> stations = new LinkedHashMap<>();
    /** Artwork catalogue: name -> song it shows, in data order. */
    final Map<String, Song> artwork = new LinkedHashMap<>();
    private final Map<String, Song> songsByKey = new LinkedHashMap<>();
    private final Map<String, Song> songsById = new HashMap<>();
    /** http://127.0.0.1:port of the stub HTTP server, set once it listens. */
    volatile String httpBase;

    StubData(File file) throws IOException {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            period = root.optLong("song_period_ms", 5000);
            defaultCountry = root.getString("default_country");
            JSONArray cs = root.getJSONArray("countries");
            for (int i = 0; i < cs.length(); i++) {
                JSONObject c = cs.getJSONObject(i);
                countries.add(StubServer.obj("iso_code", c.getString("iso_code"), "name", c.getString("name")));
                List<Map<String, Object>> rs = new ArrayList<>();
                JSONArray ra = c.getJSONArray("regions");
                for (int j = 0; j < ra.length(); j++) {
                    rs.add(StubServer.obj("id", ra.getJSONObject(j).getString("id"), "name", ra.getJSONObject(j).getString("name")));
                }
                regions.put(c.getString("iso_code"), rs);
            }
            JSONArray cats = root.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                JSONObject c = cats.getJSONObject(i);
                Category category = new Category();
                category.id = c.getInt("album_id");
                category.type = c.getInt("type");
                category.title = c.getString("title");
                category.isDefault = c.optBoolean("is_default");
                category.countries = strings(c.getJSONArray("countries"));
                categories.add(category);
            }
            JSONArray st = root.getJSONArray("stations");
            for (int i = 0; i < st.length(); i++) {
                JSONObject s = st.getJSONObject(i);
                JSONObject gen = s.optJSONObject("generate");
                if (gen == null) {
                    addStation(s, s.getLong("aid"), s.getString("title"));
                } else {
                    for (int n = 0; n < gen.getInt("count"); n++) {
                        addStation(s, gen.getLong("first_aid") + n, String.format(gen.getString("title"), n + 1));
                    }
                }
            }
            JSONArray art = root.getJSONArray("artwork");
            for (int i = 0; i < art.length(); i++) {
                JSONObject a = art.getJSONObject(i);
                Song song = track(a.getString("artist"), a.getString("title"), a.optString("genre"));
                song.art = a.getString("name");
                artwork.put(song.art, song);
            }
        } catch (JSONException e) {
            throw new IOException("Bad stub data file " + file, e);
        }
    }

    private void addStation(JSONObject s, long aid, String title) throws JSONException {
        Station station = new Station();
        station.aid = aid;
        station.title = title;
        station.countries = strings(s.getJSONArray("countries"));
        station.regions = s.has("regions") ? strings(s.getJSONArray("regions")) : null;
        station.links = s.has("links") ? strings(s.getJSONArray("links")) : List.of("stream");
        station.in = new ArrayList<>();
        JSONArray in = s.getJSONArray("in");
        for (int i = 0; i < in.length(); i++) {
            station.in.add(in.getInt(i));
        }
        station.blocked = s.optBoolean("is_blocked");
        station.logo = s.optBoolean("logo", true);
        JSONArray songs = s.getJSONArray("songs");
        for (int i = 0; i < songs.length(); i++) {
            JSONObject song = songs.getJSONObject(i);
            station.songs.add(track(song.getString("artist"), song.getString("title"), song.optString("genre")));
        }
        stations.put(aid, station);
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

    /** The track of this artist and title, made (with a new id) when first named. */
    synchronized Song track(String artist, String title, String genre) {
        String key = artist.toLowerCase(Locale.ROOT) + "\n" + title.toLowerCase(Locale.ROOT);
        Song song = songsByKey.get(key);
        if (song == null) {
            song = new Song("t" + (songsByKey.size() + 1), artist, title, genre == null ? "" : genre);
            songsByKey.put(key, song);
            songsById.put(song.id, song);
        }
        return song;
    }

    synchronized Song trackById(String id) {
        return songsById.get(id);
    }

    /** Countries the data does not know are served as the default country. */
    String country(String iso) {
        return regions.containsKey(iso) ? iso : defaultCountry;
    }

    long slot(long time) {
        return (time - start) / period;
    }

    long slotStart(long slot) {
        return start + slot * period;
    }

    /** Every station plays its songs in turn, one per period since the server started. */
    Song songAt(Station station, long slot) {
        return station.songs.get((int) ((slot + station.aid) % station.songs.size()));
    }

    private boolean visible(Station s, String iso, String region) {
        return s.countries.contains(country(iso)) && (s.regions == null || s.regions.contains(region));
    }

    List<Station> stationsIn(int categoryId, String iso, String region) {
        List<Station> list = new ArrayList<>();
        for (Station s : stations.values()) {
            if (s.in.contains(categoryId) && visible(s, iso, region)) {
                list.add(s);
            }
        }
        return list;
    }

    List<Station> search(String query, String iso, String region) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        List<Station> list = new ArrayList<>();
        for (Station s : stations.values()) {
            if (visible(s, iso, region) && s.title.toLowerCase(Locale.ROOT).contains(q)) {
                list.add(s);
            }
        }
        return list;
    }

    /** {categories, moods, genres} of the country, each {album_id, title, count, is_default}. */
    Map<String, Object> categoriesOf(String iso, String region) {
        String country = country(iso);
        Map<String, Object> result = new LinkedHashMap<>();
        String[] groups = {"categories", "genres", "moods"};
        for (String group : groups) {
            result.put(group, new ArrayList<>());
        }
        for (Category c : categories) {
            if (c.countries.contains(country)) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) result.get(groups[c.type - 1]);
                list.add(StubServer.obj("album_id", c.id, "title", c.title,
                        "count", stationsIn(c.id, iso, region).size(), "is_default", c.isDefault));
            }
        }
        return result;
    }

    /** {aid, title, cover_link, links[], genres[], is_blocked}; a station without a logo has no cover_link. */
    Map<String, Object> stationJson(Station s) {
        List<String> links = new ArrayList<>();
        for (int i = 0; i < s.links.size(); i++) {
            switch (s.links.get(i)) {
                case "dead":
                    links.add(httpBase + "/dead/" + s.aid + ".mp3");
                    break;
                case "m3u":
                    links.add(httpBase + "/playlist/" + s.aid + ".m3u");
                    break;
                default:
                    links.add(httpBase + "/stream/" + s.aid + "/" + i);
            }
        }
        List<String> genres = new ArrayList<>();
        for (Category c : categories) {
            if (c.type == 2 && s.in.contains(c.id)) {
                genres.add(c.title);
            }
        }
        Map<String, Object> json = StubServer.obj("aid", s.aid, "title", s.title, "links", links,
                "genres", genres, "is_blocked", s.blocked);
        if (s.logo) {
            json.put("cover_link", httpBase + "/logo/" + s.aid + ".png");
        }
        return json;
    }

    /** The song's artwork at 100x100 (the size part is rewritten by the clients), or "". */
    String artUrl(Song song) {
        return song.art == null ? "" : httpBase + "/art/" + song.art + "/100x100bb.png";
    }
}
