/*
 * Checks that MusicTrack reads its JSON "timestamp" as a GMT time, milliseconds included, into
 * playDate.
 */
package ru.lanneria.radio.models;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Instant;

/** The play time of a played song: "yyyy-MM-dd HH:mm:ss.SSS" in GMT, to the millisecond. */
public class MusicTrackTest {

    @Test
    public void timestampIsReadToTheMillisecondInGmt() throws Exception {
        MusicTrack track = new MusicTrack(new JSONObject("{\"track_id\": \"t1\", \"timestamp\": \"2024-03-05 12:34:56.789\"}"));
        // The trailing Z makes Instant.parse read UTC, so a local-zone offset or dropped
        // milliseconds would change the compared epoch value.
        assertEquals(Instant.parse("2024-03-05T12:34:56.789Z").toEpochMilli(), track.playDate.getTime());
    }
}
