// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a range of available media time (live streams; the stand-in never reports one).
package com.obmelia.android.exoplayer;

public final class z {
}
