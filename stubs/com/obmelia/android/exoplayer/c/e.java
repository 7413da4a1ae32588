// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// chooses the DASH tracks of one type (video, audio, text).
package com.obmelia.android.exoplayer.c;

import android.content.Context;

public final class e {
	public final int type;

	private e(int type) {
		this.type = type;
	}

	public static e a(Context context) {
		return new e(0);
	}

	public static e a() {
		return new e(1);
	}

	public static e b() {
		return new e(2);
	}
}
