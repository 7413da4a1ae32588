// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a ranged URI of a DASH segment.
package com.obmelia.android.exoplayer.c.a;

public final class g {
	public final long a;
	public final long b;
	private final String uri;

	public g(String uri, long start, long length) {
		this.uri = uri;
		this.a = start;
		this.b = length;
	}

	public String b() {
		return uri;
	}
}
