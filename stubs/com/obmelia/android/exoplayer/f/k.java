// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// selects the variants of a master playlist that a chunk source may play.
package com.obmelia.android.exoplayer.f;

public interface k {
	void a(e masterPlaylist, c output);
}
