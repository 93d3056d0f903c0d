/*
 * Shows a bottom sheet of actions for one liked track. The sheet fills in the title and artist and
 * loads a round cover, then gives each action row a click listener. A row either copies the
 * track's display title to the clipboard, opens an external music search page with that title as
 * the query through an ACTION_VIEW intent, or runs deleteCallback. Every row hides the sheet after
 * its action. All listeners are attached before setContentView hands the view to the sheet.
 */
package ru.lanneria.radio.newarch.ui.dialogs

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso
import jp.wasabeef.picasso.transformations.CropCircleTransformation
import ru.lanneria.radio.R
import ru.lanneria.radio.newarch.entity.LikedTrack
import ru.lanneria.radio.utility.AlwaysFocusedTextView

/**
 * The dialog never removes the track itself; deleteCallback is called only from the delete row,
 * and the caller does the removal.
 */
class LikedTrackActionsDialog(context: Context, track: LikedTrack, deleteCallback: () -> Unit) : BottomSheetDialog(context) {
    init {
        // The view is inflated with no parent because setContentView at the end of init attaches
        // it to the sheet's own container.
        val view: View = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_liked_track_actions, null)

        view.findViewById<AlwaysFocusedTextView>(R.id.song_title).text = track.title

        view.findViewById<AlwaysFocusedTextView>(R.id.song_artist).text = track.artist

        // TextUtils.isEmpty is true for both null and "", so a track with no cover link gets the
        // default drawable without any network request.
        if (!TextUtils.isEmpty(track.coverLink)) {
            // The placeholder shows while the image loads and the same drawable is used on error.
            // onlyScaleDown keeps images smaller than 80x80 from being enlarged. centerCrop fills
            // the square before the circle crop. The context tag lets Picasso pause or cancel
            // these requests as a group.
            Picasso.get()
                .load(track.coverLink)
                .error(R.drawable.ic_default_song_logo)
                .placeholder(R.drawable.ic_default_song_logo)
                .resize(80, 80)
                .onlyScaleDown()
                .centerCrop()
                .transform(CropCircleTransformation())
                .tag(context)
                .into(view.findViewById<ImageView>(R.id.song_logo))
        } else {
            view.findViewById<ImageView>(R.id.song_logo).setImageResource(R.drawable.ic_default_song_logo)
        }

        view.findViewById<LinearLayout>(R.id.action_copy).setOnClickListener {
            // If displayTitle returns null, nothing is copied, but the sheet still hides.
            val copyString = track.displayTitle()
            if (copyString != null) setClipboard(context, copyString)
            hide()
        }

        view.findViewById<LinearLayout>(R.id.action_google_music).setOnClickListener {
            // appendQueryParameter percent-encodes the title and adds it after the existing c
            // parameter, so a title "A B" becomes q=A%20B.
            val builtUri = Uri.parse("https://play.google.com/store/search?c=music")
                .buildUpon()
                .appendQueryParameter("q", track.displayTitle())
                .build()
            context.startActivity(Intent(Intent.ACTION_VIEW, builtUri))
            hide()
        }

        // This is the same search pattern as above, but this service reads the query from the text
        // parameter.
        view.findViewById<LinearLayout>(R.id.action_yandex_music).setOnClickListener {
            val builtUri = Uri.parse("https://music.yandex.ru/search")
                .buildUpon()
                .appendQueryParameter("text", track.displayTitle())
                .build()
            context.startActivity(Intent(Intent.ACTION_VIEW, builtUri))
            hide()
        }

        view.findViewById<LinearLayout>(R.id.action_vk).setOnClickListener {
            val builtUri = Uri.parse("https://vk.com/audio?section=recoms")
                .buildUpon()
                .appendQueryParameter("q", track.displayTitle())
                .build()
            context.startActivity(Intent(Intent.ACTION_VIEW, builtUri))
            hide()
        }

        // This service expects the search words in a parameter named query.
        view.findViewById<LinearLayout>(R.id.action_zvooq).setOnClickListener {
            val builtUri = Uri.parse("https://zvuk.com/search")
                .buildUpon()
                .appendQueryParameter("query", track.displayTitle())
                .build()
            context.startActivity(Intent(Intent.ACTION_VIEW, builtUri))
            hide()
        }

        // The callback runs before hide, so the caller acts while the sheet is still showing.
        view.findViewById<LinearLayout>(R.id.action_delete).setOnClickListener {
            deleteCallback()
            hide()
        }

        setContentView(view)
    }

    /**
     * Below API 11 the text is written through the older text-only ClipboardManager. From API 11
     * on it is wrapped in a plain-text ClipData labelled "Copied Text".
     */
    private fun setClipboard(context: Context, text: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.text.ClipboardManager
            clipboard.text = text
        } else {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
            val clip = ClipData.newPlainText("Copied Text", text)
            clipboard.setPrimaryClip(clip)
        }
    }
}
