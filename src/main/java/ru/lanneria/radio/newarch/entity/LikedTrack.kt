/*
 * A liked track that serves both as a Room row keyed by track_id and as a kotlinx-serializable
 * object.
 */
package ru.lanneria.radio.newarch.entity

import android.text.TextUtils
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Entity(tableName = "liked_track")
@Serializable
data class LikedTrack(
    @PrimaryKey
    @ColumnInfo(name = "track_id")
    @SerialName("track_id")
    val trackId: String,

    @ColumnInfo(name = "cover_link")
    @SerialName("cover_link")
    val coverLink: String?,

    val artist: String?,

    val title: String?,

    val previewLink: String?
) {
    /**
     * Example: artist "A" and title "B" give "A - B"; an empty or null title with artist "A" gives
     * "A"; otherwise the title is returned as is, possibly null or empty.
     */
    fun displayTitle(): String? {
        return if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(artist)) {
            "$artist - $title"
        } else if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(artist)) {
            artist
        } else {
            title
        }
    }
}
