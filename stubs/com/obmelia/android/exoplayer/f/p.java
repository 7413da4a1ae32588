// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a variant (or rendition) of an HLS master playlist: its media playlist URL and format.
package com.obmelia.android.exoplayer.f;

import com.obmelia.android.exoplayer.b.j;

public final class p {
	public final String a;
	public final j b;

	public p(String url, j format) {
		this.a = url;
		this.b = format;
	}
}
