// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a component that switches between several chunk sources (message 1 selects one).
package com.obmelia.android.exoplayer.b;

import com.obmelia.android.exoplayer.t;

public final class o implements t {
	public int selected;

	@Override
	public void handleMessage(int what, Object message) {
		if (what == 1) {
			selected = (Integer) message;
		}
	}
}
