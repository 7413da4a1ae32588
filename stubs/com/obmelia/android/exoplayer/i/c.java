// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// assertions.
package com.obmelia.android.exoplayer.i;

public final class c {
	private c() {
	}

	public static void a(boolean expression) {
		if (!expression) {
			throw new IllegalArgumentException();
		}
	}
}
