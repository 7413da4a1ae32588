// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a track renderer: it is prepared from its source, enabled on one track and fed up to the play position.
package com.obmelia.android.exoplayer;

public abstract class A implements t {
	/** Prepares the source (network loads happen here); throws when the media cannot be had. */
	protected abstract void prepare() throws h_2;

	protected abstract int getTrackCount();

	protected abstract long getDurationUs();

	protected abstract void enable(int track, long positionUs) throws h_2;

	protected abstract void disable();

	protected abstract void seekTo(long positionUs);

	/** Takes the samples due by positionUs. */
	protected abstract void doSomeWork(long positionUs) throws h_2;

	/** True when it holds media past positionUs or has none left. */
	protected abstract boolean isReady(long positionUs);

	protected abstract boolean isEnded(long positionUs);

	/** Percentage of the duration held, from 0 to 100. */
	protected long getBufferedPositionUs() {
		return -1;
	}

	@Override
	public void handleMessage(int what, Object message) throws h_2 {
	}
}
