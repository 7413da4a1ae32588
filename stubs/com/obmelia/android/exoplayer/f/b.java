// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the default HLS track selector: every variant.
package com.obmelia.android.exoplayer.f;

import android.content.Context;

public final class b implements k {
	private b() {
	}

	public static b a(Context context) {
		return new b();
	}

	@Override
	public void a(e masterPlaylist, c output) {
		output.selectVariants(masterPlaylist.a);
	}
}
