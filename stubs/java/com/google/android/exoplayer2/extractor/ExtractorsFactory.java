// Stand-in for ExoPlayer 2 (2.9 era): the type of a factory of container extractors. No container
// is parsed here: the audio bytes are dropped, as there is no sound device.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
