/*
 * Pauses Picasso requests tagged with the given context while a RecyclerView scrolls fast, and
 * resumes them when scrolling slows or stops. Only requests tagged with this same context object
 * are affected.
 */
package ru.lanneria.radio.utility;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class PicassoScrollListener extends RecyclerView.OnScrollListener {
    private final Context context;
    private final Picasso picasso;
    private static final int PAUSE_SENSITIVITY = 120;

    public PicassoScrollListener(Context context) {
        this.picasso = Picasso.get();
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            picasso.resumeTag(context);
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // A vertical step over 120 px in a single scroll callback counts as fast; for example, dy
        // = -150 pauses and dy = 40 resumes.
        if (Math.abs(dy) > PAUSE_SENSITIVITY) {
            picasso.pauseTag(context);
        } else {
            picasso.resumeTag(context);
        }
    }
}
