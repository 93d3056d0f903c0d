/*
 * Room converters that store a Date as epoch-millisecond Long values, passing null through
 * unchanged.
 */
package ru.lanneria.radio.newarch.util

import androidx.room.TypeConverter
import java.util.Date

class TimestampTypeConverters {
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? = date?.time

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? = value?.let { Date(it) }
}
