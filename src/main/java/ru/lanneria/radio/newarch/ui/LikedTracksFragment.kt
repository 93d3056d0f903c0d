/*
 * Shows liked tracks in a RecyclerView fed by a paged listing from the shared repository. The
 * listing's pagedList goes to a PagedListAdapter that diffs rows by track id, and its refreshState
 * drives the refresh spinner; both observers follow the view's lifecycle. A row tap opens an
 * actions dialog whose callback removes the track through the same repository that built the
 * listing.
 */
package ru.lanneria.radio.newarch.ui

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import ru.lanneria.radio.R
import ru.lanneria.radio.newarch.ServiceLocator
import ru.lanneria.radio.newarch.entity.LikedTrack
import ru.lanneria.radio.newarch.repository.NetworkState
import ru.lanneria.radio.newarch.ui.dialogs.LikedTrackActionsDialog
import ru.lanneria.radio.utility.PicassoScrollListener

/**
 * The liked tracks cached in the database, filled page by page from the server. Pulling down
 * reloads them; a tap opens the track's actions.
 */
class LikedTracksFragment : Fragment() {

    companion object {
        private const val PAGE_SIZE = 63

        fun newInstance() = LikedTracksFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_liked_tracks, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One repository for this screen: its paging counters must match the list it feeds.
        val repository = ServiceLocator.instance(requireContext()).getRepository()
        // A new listing is built every time the view is created; nothing here keeps it across view
        // recreation.
        val listing = repository.likedTracksListing(PAGE_SIZE)

        // requireContext() inside the click lambda runs at tap time, not now, and throws if the
        // fragment is no longer attached by then.
        val adapter = LikedTracksAdapter(requireContext()) { track ->
            LikedTrackActionsDialog(requireContext(), track) {
                repository.removeLikedTrack(track)
            }.show()
        }
        view.findViewById<RecyclerView>(R.id.liked_tracks_recycler_view).also {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
            it.addOnScrollListener(PicassoScrollListener(requireContext()))
        }

        val refreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.liked_tracks_refresh_layout)
        // The listener only asks the listing to reload; the refreshState observer below switches
        // the spinner off, so it stays on until the listing reports a state other than LOADING.
        refreshLayout.setOnRefreshListener {
            listing.refresh()
        }

        // Observing with viewLifecycleOwner removes these observers when the view is destroyed, so
        // they never touch the views of an old layout.
        listing.pagedList.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
        listing.refreshState.observe(viewLifecycleOwner) {
            // Every state other than LOADING, a failed one included, stops the spinner.
            refreshLayout.isRefreshing = it == NetworkState.LOADING
        }
    }

    private class LikedTracksAdapter(
        private val context: Context,
        private val onTrackClicked: (LikedTrack) -> Unit
    ) : PagedListAdapter<LikedTrack, LikedTracksAdapter.ViewHolder>(DIFF_CALLBACK) {

        companion object {
            /**
             * Cover size in pixels passed to Picasso's resize.
             */
            private const val IMAGE_SIZE = 80

            /**
             * Rows are matched by trackId, so a track whose title or cover changes is redrawn in
             * its row rather than removed and inserted; contents are compared with LikedTrack's
             * equals.
             */
            private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<LikedTrack>() {
                override fun areItemsTheSame(oldItem: LikedTrack, newItem: LikedTrack) =
                    oldItem.trackId == newItem.trackId

                override fun areContentsTheSame(oldItem: LikedTrack, newItem: LikedTrack) =
                    oldItem == newItem
            }
        }

        private val cropCircleTransformation = CropCircleTransformation()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_liked_track, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A null item is a placeholder for a row the list has not loaded yet.
            val track = getItem(position)
            holder.title.text = track?.title
            holder.artist.text = track?.artist
            // A placeholder row and a track without a cover link both take the else branch.
            // onlyScaleDown leaves a cover already smaller than 80 by 80 at its own size,
            // centerCrop fills the square before the circle crop, and the context tag lets Picasso
            // pause or cancel this screen's requests together.
            if (track != null && !TextUtils.isEmpty(track.coverLink)) {
                Picasso.get()
                    .load(track.coverLink)
                    .error(R.drawable.ic_default_song_logo)
                    .placeholder(R.drawable.ic_default_song_logo)
                    .resize(IMAGE_SIZE, IMAGE_SIZE)
                    .onlyScaleDown()
                    .centerCrop()
                    .transform(cropCircleTransformation)
                    .tag(context)
                    .into(holder.cover)
            } else {
                // Resets recycled views that may still show another track's cover.
                Picasso.get().cancelRequest(holder.cover)
                // Cancelling before setting the resource keeps a late result of the cancelled
                // request from replacing the default cover.
                holder.cover.setImageResource(R.drawable.ic_default_song_logo)
            }
            // A listener is set on every bind, placeholders included, replacing the one left by
            // the row's previous track; on a placeholder the captured track is null, so taps do
            // nothing until the loaded item rebinds the row.
            holder.itemView.setOnClickListener {
                if (track != null) onTrackClicked(track)
            }
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val cover: ImageView = itemView.findViewById(R.id.liked_track_cover)
            val title: TextView = itemView.findViewById(R.id.liked_track_title)
            val artist: TextView = itemView.findViewById(R.id.liked_track_artist)
        }
    }
}
