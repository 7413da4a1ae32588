// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the empty renderer put in an unused slot: no tracks, always ready and ended.
package com.obmelia.android.exoplayer;

public final class g_2 extends A {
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
