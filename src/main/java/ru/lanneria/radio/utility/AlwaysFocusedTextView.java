/*
 * Reports itself as focused at all times, so TextView behaviour that depends on focus, such as
 * marquee scrolling, keeps running even when another view holds focus.
 */
package ru.lanneria.radio.utility;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class AlwaysFocusedTextView extends AppCompatTextView {
    public AlwaysFocusedTextView(Context context) {
        super(context);
    }

    public AlwaysFocusedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlwaysFocusedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}
