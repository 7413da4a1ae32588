// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a WebVTT cue with its start and end times.
package com.obmelia.android.exoplayer.text.e;

import com.obmelia.android.exoplayer.text.b_2;

public final class c extends b_2 {
	public final long i;
	public final long j;

	public c(CharSequence text) {
		this(0, 0, text, Float.MIN_VALUE, Float.MIN_VALUE);
	}

	public c(long startTimeUs, long endTimeUs, CharSequence text, float line, float position) {
		super(text, line, position);
		this.i = startTimeUs;
		this.j = endTimeUs;
	}
}
