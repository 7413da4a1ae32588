// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the audio track's errors.
package com.obmelia.android.exoplayer.a;

public final class b {
	private b() {
	}

	public static final class d extends Exception {
		public d(String message) {
			super(message);
		}
	}

	public static final class f extends Exception {
		public f(String message) {
			super(message);
		}
	}
}
