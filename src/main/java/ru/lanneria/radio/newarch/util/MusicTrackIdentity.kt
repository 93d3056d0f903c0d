/*
 * Value key for a track, and data-class equality compares both artist and title.
 */
package ru.lanneria.radio.newarch.util

data class MusicTrackIdentity(val artist: String, val title: String)
