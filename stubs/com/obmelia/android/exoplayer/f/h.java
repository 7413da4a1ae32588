// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// an HLS playlist and the URI it came from.
package com.obmelia.android.exoplayer.f;

public class h {
	public final String h;

	public h(String baseUri) {
		this.h = baseUri;
	}
}
