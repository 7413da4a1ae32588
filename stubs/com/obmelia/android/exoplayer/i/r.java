// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the player control wrapped around a player (the SDK keeps it, calls nothing on it).
package com.obmelia.android.exoplayer.i;

import com.obmelia.android.exoplayer.i_2;

public final class r {
	private final i_2 player;

	public r(i_2 player) {
		this.player = player;
	}
}
