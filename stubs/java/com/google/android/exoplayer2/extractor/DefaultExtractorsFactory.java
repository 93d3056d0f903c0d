// Stand-in for ExoPlayer 2 (2.9 era): the default extractors factory (nothing to extract: audio
// bytes are dropped, as there is no sound device).
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
