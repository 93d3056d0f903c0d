// Stand-in for ExoPlayer 2 (2.9 era): a source of media bytes and the factory type that makes them.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * In the library, open takes a DataSpec and close throws IOException.
 */
public interface DataSource {
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Opens the uri; returns the length in bytes, or -1 when it is unknown.
     */
    long open(Uri uri) throws IOException;

    /**
     * Blocks until bytes come; returns how many were read, or -1 at the end of the data.
     */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /**
     * Ends the transfer; may be called from any thread, also while open or read blocks.
     */
    void close();
}
