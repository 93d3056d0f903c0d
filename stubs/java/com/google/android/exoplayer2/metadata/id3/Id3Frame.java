// Stand-in for ExoPlayer 2 (2.9 era): the type of an ID3 frame (only named in a signature).
package com.google.android.exoplayer2.metadata.id3;

public abstract class Id3Frame {
}
