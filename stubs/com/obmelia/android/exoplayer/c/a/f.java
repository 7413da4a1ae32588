// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DASH period.
package com.obmelia.android.exoplayer.c.a;

import java.util.List;

public final class f {
	public final List<a_2> c;

	public f(List<a_2> adaptationSets) {
		this.c = adaptationSets;
	}
}
