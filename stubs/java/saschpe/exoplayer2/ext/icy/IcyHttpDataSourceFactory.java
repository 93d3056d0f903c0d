// Stand-in for the saschpe ExoPlayer ICY extension: makes IcyHttpDataSources on an OkHttp call
// factory, with a user agent and a listener of the stream titles.
package saschpe.exoplayer2.ext.icy;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.Call;

/**
 * Each createDataSource gives a new IcyHttpDataSource sharing the builder's call factory, user
 * agent and metadata listener; a user agent left unset sends no User-Agent header.
 */
public final class IcyHttpDataSourceFactory implements DataSource.Factory {
    public static final class Builder {
        private final Call.Factory callFactory;
        private String userAgent;
        private IcyHttpDataSource.IcyMetadataListener icyMetadataListener;

        public Builder(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder setIcyMetadataChangeListener(IcyHttpDataSource.IcyMetadataListener listener) {
            this.icyMetadataListener = listener;
            return this;
        }

        public IcyHttpDataSourceFactory build() {
            return new IcyHttpDataSourceFactory(callFactory, userAgent, icyMetadataListener);
        }
    }

    private final Call.Factory callFactory;
    private final String userAgent;
    private final IcyHttpDataSource.IcyMetadataListener icyMetadataListener;

    private IcyHttpDataSourceFactory(Call.Factory callFactory, String userAgent,
                                     IcyHttpDataSource.IcyMetadataListener icyMetadataListener) {
        this.callFactory = callFactory;
        this.userAgent = userAgent;
        this.icyMetadataListener = icyMetadataListener;
    }

    @Override
    public DataSource createDataSource() {
        return new IcyHttpDataSource(callFactory, userAgent, icyMetadataListener);
    }
}
