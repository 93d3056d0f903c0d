/*
 * Checks LikedTrack.displayTitle. Artist and title are joined with " - " when both are non-empty,
 * either one is used alone when the other is null or empty, two empty strings give an empty
 * string, and two nulls give null.
 */
package ru.lanneria.radio.newarch.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The title shown and copied for a liked track, from whichever of artist and title it has. */
public class LikedTrackTest {

    @Test
    public void displayTitleJoinsArtistAndTitleOrFallsBackToEither() {
        assertEquals("A - B", track("A", "B").displayTitle());
        assertEquals("A", track("A", "").displayTitle());
        assertEquals("A", track("A", null).displayTitle());
        assertEquals("B", track(null, "B").displayTitle());
        assertEquals("", track("", "").displayTitle());
        assertNull(track(null, null).displayTitle());
    }

    private static LikedTrack track(String artist, String title) {
        // Only artist and title vary. The id and the other arguments stay fixed.
        return new LikedTrack("t1", null, artist, title, null);
    }
}
