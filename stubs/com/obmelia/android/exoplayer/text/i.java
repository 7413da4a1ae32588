// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the text renderer. The stand-in parses no subtitle format, so it offers no track and hands no
// cues on (the SDK's own subtitle path does not go through it).
package com.obmelia.android.exoplayer.text;

import android.os.Looper;

import com.obmelia.android.exoplayer.A;
import com.obmelia.android.exoplayer.w;

public class i extends A {
	public i(w source, h output, Looper looper) {
	}

	@Override protected void prepare() {}
	@Override protected int getTrackCount() { return 0; }
	@Override protected long getDurationUs() { return -1; }
	@Override protected void enable(int track, long positionUs) {}
	@Override protected void disable() {}
	@Override protected void seekTo(long positionUs) {}
	@Override protected void doSomeWork(long positionUs) {}
	@Override protected boolean isReady(long positionUs) { return true; }
	@Override protected boolean isEnded(long positionUs) { return true; }
}
