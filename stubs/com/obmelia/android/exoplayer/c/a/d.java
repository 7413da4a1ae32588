// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DASH media presentation description: periods and duration (ms).
package com.obmelia.android.exoplayer.c.a;

import java.util.List;

public final class d {
	public final long b;
	private final List<f> periods;
	private final List<Long> periodDurationsMs;

	public d(long durationMs, List<f> periods, List<Long> periodDurationsMs) {
		this.b = durationMs;
		this.periods = periods;
		this.periodDurationsMs = periodDurationsMs;
	}

	public f a(int index) {
		return periods.get(index);
	}

	public long b(int index) {
		return periodDurationsMs.get(index);
	}
}
