// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the DRM init data a session is opened with.
package com.obmelia.android.exoplayer.d;

public final class a_2 {
}
