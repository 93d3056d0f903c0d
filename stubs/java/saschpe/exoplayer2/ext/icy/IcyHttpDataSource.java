// Stand-in for the saschpe ExoPlayer ICY extension: an OkHttp data source that asks for in-stream
// (ICY) metadata, strips the metadata blocks out of the audio and reports each StreamTitle.
package saschpe.exoplayer2.ext.icy;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * Asks for ICY metadata with Icy-MetaData: 1 and reads the block interval from the icy-metaint
 * header, where a missing header means there are no blocks. Each read is capped at the audio bytes
 * left before the next block. When that block is reached, readMetadata consumes it and hands any
 * StreamTitle to the listener on the reading thread. close only cancels the call, and an open
 * after close fails with "Canceled".
 */
public class IcyHttpDataSource implements DataSource {
    public interface IcyMetadataListener {
        /**
         * Called on the loading thread.
         */
        void onIcyMetaData(IcyMetadata icyMetadata);
    }

    public static final class IcyMetadata {
        private final String streamTitle;

        IcyMetadata(String streamTitle) {
            this.streamTitle = streamTitle;
        }

        public String getStreamTitle() {
            return streamTitle;
        }
    }

    private static final String STREAM_TITLE_START = "StreamTitle='";
    private static final String STREAM_TITLE_END = "';";

    private final Call.Factory callFactory;
    private final String userAgent;
    private final IcyMetadataListener listener;

    private Call call;
    private boolean closed;
    private Response response;
    private BufferedSource source;
    private int metaInt;
    private int bytesUntilMetadata;

    IcyHttpDataSource(Call.Factory callFactory, String userAgent, IcyMetadataListener listener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.listener = listener;
    }

    @Override
    public long open(Uri uri) throws IOException {
        final HttpUrl url = HttpUrl.parse(uri.toString());
        if (url == null) {
            throw new IOException("Not an HTTP link: " + uri);
        }
        final Request.Builder request = new Request.Builder().url(url)
                .header("Icy-MetaData", "1");
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        synchronized (this) {
            if (closed) {
                throw new IOException("Canceled");
            }
            call = callFactory.newCall(request.build());
        }
        response = call.execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Response code: " + response.code() + " for " + uri);
        }
        final String metaIntHeader = response.header("icy-metaint");
        metaInt = metaIntHeader == null ? 0 : Integer.parseInt(metaIntHeader.trim());
        bytesUntilMetadata = metaInt;
        source = response.body().source();
        return response.body().contentLength();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        try {
            if (metaInt > 0 && bytesUntilMetadata == 0) {
                if (source.exhausted()) {
                    response.close();
                    return -1;
                }
                readMetadata();
                bytesUntilMetadata = metaInt;
            }
            final int read = source.read(buffer, offset,
                    metaInt > 0 ? Math.min(length, bytesUntilMetadata) : length);
            if (read == -1) {
                response.close();
                return -1;
            }
            bytesUntilMetadata -= read;
            return read;
        } catch (IOException e) {
            response.close();
            throw e;
        }
    }

    /**
     * A block is one length byte (in units of 16 bytes) and that many bytes of text, padded with
     * zeros, e.g. "StreamTitle='Artist - Title';StreamUrl='';".
     */
    private void readMetadata() throws IOException {
        final int length = (source.readByte() & 0xFF) * 16;
        if (length == 0) {
            return;
        }
        final String text = new String(source.readByteArray(length), StandardCharsets.UTF_8);
        final int start = text.indexOf(STREAM_TITLE_START);
        if (start < 0) {
            return;
        }
        final int titleStart = start + STREAM_TITLE_START.length();
        final int titleEnd = text.indexOf(STREAM_TITLE_END, titleStart);
        if (titleEnd >= 0 && listener != null) {
            listener.onIcyMetaData(new IcyMetadata(text.substring(titleStart, titleEnd)));
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        if (call != null) {
            call.cancel();
        }
    }
}
