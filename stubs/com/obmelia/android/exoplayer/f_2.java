// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the default load control over an allocator.
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.h.i;

public final class f_2 implements l {
	public final i allocator;

	public f_2(i allocator) {
		this.allocator = allocator;
	}
}
