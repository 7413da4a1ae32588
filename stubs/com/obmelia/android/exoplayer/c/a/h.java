// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DASH representation: its format, initialization URI and segment index.
package com.obmelia.android.exoplayer.c.a;

import android.net.Uri;

import com.obmelia.android.exoplayer.b.j;

public abstract class h {
	public final j c;

	protected h(j format) {
		this.c = format;
	}

	public abstract g c();

	public abstract com.obmelia.android.exoplayer.c.b e();

	/** A representation in one file. */
	public static final class b extends h {
		public final Uri e;

		public b(j format, Uri uri) {
			super(format);
			this.e = uri;
		}

		@Override
		public g c() {
			return new g(e.toString(), 0, -1);
		}

		@Override
		public com.obmelia.android.exoplayer.c.b e() {
			return null;
		}
	}
}
