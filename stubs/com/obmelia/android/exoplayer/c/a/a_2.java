// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DASH adaptation set.
package com.obmelia.android.exoplayer.c.a;

import java.util.List;

public final class a_2 {
	public final List<h> c;

	public a_2(List<h> representations) {
		this.c = representations;
	}
}
