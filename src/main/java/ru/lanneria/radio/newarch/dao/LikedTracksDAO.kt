/*
 * Room queries over the liked_track table: a paged source for lists, plus count, cover update,
 * deletes and bulk insert.
 */
package ru.lanneria.radio.newarch.dao

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import ru.lanneria.radio.newarch.entity.LikedTrack

@Dao
interface LikedTracksDAO {
    @Query("SELECT * FROM liked_track")
    fun getLikedTracks(): DataSource.Factory<Int, LikedTrack>

    /**
     * Matches on artist and title rather than track_id, so every row with that pair gets the new
     * cover.
     */
    @Query("UPDATE liked_track SET cover_link = :coverLink WHERE artist = :artist AND title = :title")
    fun setTrackCover(artist: String, title: String, coverLink: String?)

    @Query("SELECT count(*) FROM liked_track")
    fun getLikedTracksCount(): Int

    @Query("DELETE FROM liked_track WHERE track_id = :trackId")
    fun deleteByTrackId(trackId: String)

    @Query("DELETE FROM liked_track")
    fun deleteAll()

    /**
     * A row whose track_id already exists is overwritten instead of raising a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(tracks: List<LikedTrack>)
}
