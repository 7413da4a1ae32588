// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a data spec: the URI, the position and length of the bytes wanted (-1: to the end).
package com.obmelia.android.exoplayer.h;

import android.net.Uri;

public final class h {
	public Uri a;
	public final long d;
	public final long e;

	public h(Uri uri) {
		this(uri, 0, -1);
	}

	public h(Uri uri, long position, long length) {
		this.a = uri;
		this.d = position;
		this.e = length;
	}
}
