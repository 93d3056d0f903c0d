/*
 * Declares the Room database that holds the liked_track table and builds it either in memory or in
 * a file.
 */
package ru.lanneria.radio.newarch

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import ru.lanneria.radio.newarch.dao.LikedTracksDAO
import ru.lanneria.radio.newarch.entity.LikedTrack

@Database(
        entities = [LikedTrack::class],
        version = 1,
        exportSchema = false
)
abstract class RadioDb : RoomDatabase() {
    companion object {
        fun create(context: Context, useInMemory: Boolean): RadioDb {
            // The in-memory variant writes no file, so its rows do not outlive the database
            // instance.
            val databaseBuilder = if (useInMemory) {
                Room.inMemoryDatabaseBuilder(context, RadioDb::class.java)
            } else {
                Room.databaseBuilder(context, RadioDb::class.java, "data.db")
            }
            // Destructive fallback means a version change without a migration drops and recreates
            // the tables, losing any stored liked tracks.
            return databaseBuilder
                    .fallbackToDestructiveMigration().build()
        }
    }
    abstract fun likedTracks(): LikedTracksDAO
}
