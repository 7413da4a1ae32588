// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the device's audio capabilities (the stand-in plays no audio and reports plain PCM).
package com.obmelia.android.exoplayer.a;

import android.content.Context;

public final class a_2 {
	private a_2() {
	}

	public static a_2 a(Context context) {
		return new a_2();
	}
}
