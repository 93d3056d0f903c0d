// Stand-in for ExoPlayer 2 (2.9 era): a media source read from a uri through a DataSource; the
// media bytes are dropped (sound output is a device), load errors go to the EventListener.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    /**
     * extractorsFactory is ignored here, as no container is parsed; the library uses it to create
     * the extractors that read the stream.
     */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                ExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public Loadable createLoadable() {
        final DataSource dataSource = dataSourceFactory.createDataSource();
        return new Loadable() {
            @Override
            public void load(Runnable onMediaRead) throws IOException {
                dataSource.open(uri);
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    if (read > 0) {
                        onMediaRead.run();
                    }
                }
            }

            @Override
            public void cancelLoad() {
                dataSource.close();
            }
        };
    }

    @Override
    public void onLoadError(IOException error) {
        if (eventListener == null) {
            return;
        }
        if (eventHandler != null) {
            eventHandler.post(() -> eventListener.onLoadError(error));
        } else {
            eventListener.onLoadError(error);
        }
    }
}
