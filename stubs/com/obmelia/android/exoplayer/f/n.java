// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// provides the transport stream extractors (the stand-in extracts nothing: a segment is one sample).
package com.obmelia.android.exoplayer.f;

public final class n {
}
