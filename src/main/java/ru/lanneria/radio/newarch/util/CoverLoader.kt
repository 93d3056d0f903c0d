/*
 * Finds cover URLs for a series of tracks, one at a time, through ITunesCoverUrlLoader.
 * loadNextCover takes the next track from the iterator, stores it in currentTrack and starts a
 * request. The listener then passes that track to onLoaded, with the URL or with null on failure.
 * Nothing advances on its own, so the caller must call loadNextCover again to continue.
 */
package ru.lanneria.radio.newarch.util

import ru.lanneria.radio.network.util.ITunesCoverUrlLoader

class CoverLoader(
    private val coverSize: Int,
    private val onLoaded: (MusicTrackIdentity, String?) -> Unit,
) {

    /**
     * This holds only the latest requested track. A second request made before the first answer
     * arrives means both answers are reported against the newer track.
     */
    private var currentTrack: MusicTrackIdentity? = null

    private val loader = ITunesCoverUrlLoader(object : ITunesCoverUrlLoader.Listener {
        override fun onITunesLinkLoadFailed() {
            onLoaded(currentTrack!!, null)
        }

        override fun onITunesLinkLoaded(iTunesCoverLink: String) {
            onLoaded(currentTrack!!, iTunesCoverLink)
        }
    }, coverSize)

    /**
     * A null iterator or an exhausted one does nothing, so onLoaded is not called again and the
     * sequence stops.
     */
    fun loadNextCover(iterator: ListIterator<MusicTrackIdentity>?) {
        if (iterator != null && iterator.hasNext()) {
            currentTrack = iterator.next()
            loader.requestCover(currentTrack!!.artist, currentTrack!!.title)
        }
    }
}
