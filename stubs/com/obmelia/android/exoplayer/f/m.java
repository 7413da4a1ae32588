// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the audio source of HLS with separate audio: message 1 chooses the audio rendition that its
// single track plays.
package com.obmelia.android.exoplayer.f;

import com.obmelia.android.exoplayer.t;
import com.obmelia.android.exoplayer.w;

import java.io.IOException;

public final class m implements w, t {
	private final j[] sources;
	private int selected;

	public m(j[] sources) {
		this.sources = sources;
	}

	@Override
	public void handleMessage(int what, Object message) {
		if (what == 1) {
			selected = (Integer) message;
		}
	}

	@Override
	public void prepare() throws IOException {
		for (j source : sources) source.prepare();
	}

	@Override public int getTrackCount() { return 1; }
	@Override public com.obmelia.android.exoplayer.b.j getFormat(int track) { return sources[0].getFormat(selected); }
	@Override public void enable(int track, long positionUs) { sources[0].enable(selected, positionUs); }
	@Override public void disable(int track) { sources[0].disable(selected); }
	@Override public long getDurationUs() { return sources[0].getDurationUs(); }
	@Override public int readData(int track, Sample sample) throws IOException { return sources[0].readData(selected, sample); }
	@Override public void seekToUs(long positionUs) { sources[0].seekToUs(positionUs); }
}
