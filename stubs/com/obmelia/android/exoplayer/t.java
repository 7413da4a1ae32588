// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a component of the player that takes messages (surface, volume, track choice).
package com.obmelia.android.exoplayer;

public interface t {
	void handleMessage(int what, Object message) throws h_2;
}
