// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the DASH chunk source. No DASH manifest is ever parsed by the stand-in (see c.a.e), so it is
// never prepared; it offers no tracks.
package com.obmelia.android.exoplayer.c;

import android.os.Handler;

import com.obmelia.android.exoplayer.b.g;
import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.b.n;
import com.obmelia.android.exoplayer.i.k;
import com.obmelia.android.exoplayer.z;

import java.io.IOException;

public final class a_2 implements g {
	public interface a_3 {
		void onAvailableRangeChanged(int sourceId, z availableRange);
	}

	public a_2(k<com.obmelia.android.exoplayer.c.a.d> manifestFetcher, e trackSelector,
			com.obmelia.android.exoplayer.h.f dataSource, com.obmelia.android.exoplayer.b.k formatEvaluator,
			Handler eventHandler, a_3 listener, int sourceId) {
	}

	@Override
	public void prepare() throws IOException {
		throw new IOException("DASH is not supported by the stand-in player");
	}

	@Override public int getTrackCount() { return 0; }
	@Override public j getFormat(int track) { return null; }
	@Override public void enable(int track) {}
	@Override public void disable() {}
	@Override public long getDurationUs() { return -1; }
	@Override public int getChunkIndex(long positionUs) { return 0; }
	@Override public n getChunk(int index, long positionUs) { return null; }
}
