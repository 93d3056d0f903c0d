/*
 * Keeps a local table of liked tracks in step with a paged server list and fills in their cover
 * images. A database-backed paged list reads the table, and its boundary callback fetches the
 * first page when the table is empty and later pages at offset loadedCount while fewer than
 * totalCount are loaded. Each page goes through insertResultIntoDb, which writes rows on
 * ioExecutor and queues artist/title pairs for the cover loader. The cover loader's callback
 * stores each cover it finds and then asks for the next one. refresh reloads from offset zero, and
 * that first page clears the table.
 */
package ru.lanneria.radio.newarch.repository

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.switchMap
import androidx.paging.PagedList
import androidx.paging.PagingRequestHelper
import androidx.paging.toLiveData
import java.util.concurrent.Executor
import ru.lanneria.radio.network.apiclient.RadioAPIClient
import ru.lanneria.radio.network.responses.ListResponse
import ru.lanneria.radio.newarch.RadioDb
import ru.lanneria.radio.newarch.entity.LikedTrack
import ru.lanneria.radio.newarch.util.CoverLoader
import ru.lanneria.radio.newarch.util.MusicTrackIdentity
import ru.lanneria.radio.newarch.util.createStatusLiveData

class LikedTracksRepository(
    val db: RadioDb,
    private val radioAPIClient: RadioAPIClient,
    private val ioExecutor: Executor,
    private val networkPageSize: Int = DEFAULT_NETWORK_PAGE_SIZE
) {

    companion object {
        private const val DEFAULT_NETWORK_PAGE_SIZE = 63
    }

    /**
     * Number of tracks received so far; it is the offset of the next page request, and zero marks
     * the next page as a first one.
     */
    @Volatile private var loadedCount = 0
    /**
     * Total reported by the server; paging stops once loadedCount reaches it.
     */
    @Volatile private var totalCount = 0

    /**
     * Cursor over tracksListForIterator handed to the cover loader; it is set to null once it has
     * no more elements.
     */
    private var tracksIterator: ListIterator<MusicTrackIdentity>? = null
    private var tracksListForIterator: MutableList<MusicTrackIdentity>? = null

    /**
     * runIfNotRunning skips a request whose type is already in flight, and the helper's status
     * feeds networkState.
     */
    private val helper = PagingRequestHelper(ioExecutor)
    private val networkState: LiveData<NetworkState> = helper.createStatusLiveData()

    private val coverLoader = CoverLoader(160, onCoverLoaded())

    private fun initBoundaryCallback() = object : PagedList.BoundaryCallback<LikedTrack>() {

        override fun onZeroItemsLoaded() {
            helper.runIfNotRunning(PagingRequestHelper.RequestType.INITIAL) {
                radioAPIClient.loadLikedTracks(0, networkPageSize) { request, result ->
                    insertResultIntoDb(result)
                    it.recordSuccess()
                }
            }
        }

        override fun onItemAtFrontLoaded(itemAtFront: LikedTrack) {
        }

        override fun onItemAtEndLoaded(itemAtEnd: LikedTrack) {
            // Example with page size 63 and 150 tracks: offsets 0, 63 and 126 are requested, then
            // loadedCount is 150 and no further request is made.
            if (loadedCount < totalCount) {
                helper.runIfNotRunning(PagingRequestHelper.RequestType.AFTER) {
                    radioAPIClient.loadLikedTracks(
                        loadedCount,
                        networkPageSize
                    ) { request, result ->
                        insertResultIntoDb(result)
                        it.recordSuccess()
                    }
                }
            }
        }
    }

    private fun insertResultIntoDb(
        result: ListResponse<LikedTrack>
    ) {
        // A page received while nothing is loaded yet replaces the cached tracks
        val firstRequest = loadedCount == 0
        totalCount = result.totalCount
        // Grows only after firstRequest was read; reading it after this line would always see a
        // nonzero count.
        synchronized(this) { loadedCount += result.list.size }

        ioExecutor.execute {
            db.runInTransaction {
                if (firstRequest) {
                    db.likedTracks().deleteAll()
                    // A fresh list drops the cover queue left by earlier loads.
                    tracksListForIterator = arrayListOf()
                }

                db.likedTracks().insert(result.list)

                result.list.listIterator().also {
                    while (it.hasNext()) {
                        val track = it.next()
                        // Only tracks with both artist and title are queued for cover lookup, so
                        // the non-null assertions below hold.
                        if (!TextUtils.isEmpty(track.artist) && !TextUtils.isEmpty(track.title)) {
                            tracksListForIterator?.add(
                                MusicTrackIdentity(
                                    track.artist!!,
                                    track.title!!
                                )
                            )
                        }
                    }
                }

                tracksListForIterator?.also {
                    // The new iterator covers the whole accumulated list, so cover lookup restarts
                    // at its first element after each page.
                    tracksIterator = it.listIterator()
                    coverLoader.loadNextCover(tracksIterator)
                }
            }
        }
    }

    /**
     * Non-empty URLs are written to the matching row on ioExecutor. The next cover is then
     * requested from the same iterator, so lookups chain until the iterator is spent.
     */
    private fun onCoverLoaded(): (MusicTrackIdentity, String?) -> Unit = { track: MusicTrackIdentity, coverUrl: String? ->
        if (!TextUtils.isEmpty(coverUrl)) {
            ioExecutor.execute {
                db.runInTransaction {
                    db.likedTracks().setTrackCover(
                        track.artist,
                        track.title,
                        coverUrl!!
                    )
                }
            }
        }
        coverLoader.loadNextCover(tracksIterator)
        if (tracksIterator != null && !tracksIterator!!.hasNext()) {
            // Cleared once exhausted, so later callbacks hand null to the loader.
            tracksIterator = null
        }
    }

    /**
     * Reloads from offset zero without the request helper. Resetting loadedCount makes
     * insertResultIntoDb treat the response as a first page and wipe the table, and the returned
     * LiveData turns LOADED once that page arrives.
     */
    private fun refresh(): LiveData<NetworkState> {
        val networkState = MutableLiveData<NetworkState>()
        networkState.value = NetworkState.LOADING
        loadedCount = 0
        radioAPIClient.loadLikedTracks(0, networkPageSize) { request, result ->
            Log.d("TAG", "onZeroItemsLoaded")
            insertResultIntoDb(result)
            networkState.postValue(NetworkState.LOADED)
        }
        return networkState
    }

    fun likedTracksListing(pageSize: Int): Listing<LikedTrack> {
        val refreshTrigger = MutableLiveData<Unit>()
        // refresh runs only when the trigger gets a value while refreshState is observed.
        val refreshState = refreshTrigger.switchMap {
            refresh()
        }
        // The boundary callback built here fetches network pages as the paged list reaches the
        // ends of the table.
        val livePagedList = db.likedTracks()
            .getLikedTracks()
            .toLiveData(
                pageSize = pageSize,
                boundaryCallback = initBoundaryCallback()
            )
        return Listing(
            pagedList = livePagedList,
            networkState = networkState,
            retry = {
                helper.retryAllFailed()
            },
            refresh = {
                refreshTrigger.value = null
            },
            refreshState = refreshState
        )
    }

    fun removeLikedTrack(track: LikedTrack) {
        radioAPIClient.removeLikedTrack(track.trackId) { request, result ->
            ioExecutor.execute {
                db.runInTransaction {
                    // Keeps the offset for the next page in step with the removed track.
                    synchronized(this) { loadedCount -= 1 }
                    db.likedTracks().deleteByTrackId(track.trackId)
                }
            }
        }
    }

}
