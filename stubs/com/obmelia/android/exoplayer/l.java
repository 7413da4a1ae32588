// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the load control handed to the sample sources (the stand-in loads on demand).
package com.obmelia.android.exoplayer;

public interface l {
}
