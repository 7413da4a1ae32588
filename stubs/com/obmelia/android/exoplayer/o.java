// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the codec selector; only its default instance is used.
package com.obmelia.android.exoplayer;

public final class o {
	public static final o a = new o();
}
