// Stand-in for ExoPlayer 2 (2.9 era): the type of a media source, as the player stand-in loads it.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {
    /**
     * One read of the media from its start to its end.
     */
    interface Loadable {
        /**
         * Reads on the calling thread until the media ends; onMediaRead runs each time media bytes
         * have been read.
         */
        void load(Runnable onMediaRead) throws IOException;

        /**
         * Ends a running load from any thread; load then throws.
         */
        void cancelLoad();
    }

    /**
     * The library's MediaSource has no createLoadable; players read it through media periods.
     */
    Loadable createLoadable();

    /**
     * Tells the source's own listener that a load failed.
     */
    void onLoadError(IOException error);
}
