// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the error the player reports to its listeners.
package com.obmelia.android.exoplayer;

public final class h_2 extends Exception {
	public h_2(String message) {
		super(message);
	}

	public h_2(Throwable cause) {
		super(cause);
	}
}
