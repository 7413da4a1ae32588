// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the codec counters a renderer keeps (inits, releases, input buffers, rendered, dropped ...).
package com.obmelia.android.exoplayer;

public final class c_2 {
	public int a, b, c, d, e, f, g, h, i;

	/** The counters are written on the player's thread; this makes them visible to the caller. */
	public synchronized void a() {
	}
}
