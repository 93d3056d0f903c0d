// Stand-in for ExoMedia 4.x: the listener of the buffered percentage.
package com.devbrackets.android.exomedia.listener;

public interface OnBufferUpdateListener {
    void onBufferingUpdate(int percent);
}
