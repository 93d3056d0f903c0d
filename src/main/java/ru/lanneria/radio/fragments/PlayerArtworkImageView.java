/*
 * An image view that forces a square size: it measures itself with the width constraint on both
 * axes, then shrinks the longer side to match the shorter one.
 */
package ru.lanneria.radio.fragments;

import android.content.Context;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

public class PlayerArtworkImageView extends AppCompatImageView {

    public PlayerArtworkImageView(Context context) {
        super(context);
    }

    public PlayerArtworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerArtworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);

        final int measuredWidth = getMeasuredWidth();
        final int measuredHeight = getMeasuredHeight();
        // If the superclass still reports unequal sides, for example 300 by 200, both become
        // min(300, 200) = 200.
        if (measuredWidth != measuredHeight) {
            final int size = Math.min(measuredWidth, measuredHeight);
            setMeasuredDimension(size, size);
        }
    }
}
