// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the default allocator (the stand-in keeps each chunk in its own array).
package com.obmelia.android.exoplayer.h;

public final class i {
	public final int segmentSize;

	public i(int segmentSize) {
		this.segmentSize = segmentSize;
	}
}
