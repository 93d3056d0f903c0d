/*
 * Turns an org.json array into LikedTrack objects by printing it back to JSON text and decoding
 * that with a list serializer; one malformed element fails the whole list.
 */
package ru.lanneria.radio.newarch.util

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray
import ru.lanneria.radio.newarch.entity.LikedTrack

object SerializationHelper {

    /**
     * Keys the server adds beyond LikedTrack's fields are skipped rather than failing the page.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun likedTrackListFrom(array: JSONArray): List<LikedTrack> {
        return json.decodeFromString(ListSerializer(LikedTrack.serializer()), array.toString())
    }
}
