// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// shared by the chunk sources of one HLS presentation: how many there are.
package com.obmelia.android.exoplayer.f;

public final class l {
	public final int sourceCount;

	public l(int sourceCount) {
		this.sourceCount = sourceCount;
	}
}
