// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a media chunk: where its bytes are, its format and its media time.
package com.obmelia.android.exoplayer.b;

import com.obmelia.android.exoplayer.h.f;
import com.obmelia.android.exoplayer.h.h;

public class n {
	public final f a;
	public final h b;
	public final j d;
	public final long h;
	public final long i;

	public n(f dataSource, h dataSpec, j format, long startTimeUs, long endTimeUs) {
		this.a = dataSource;
		this.b = dataSpec;
		this.d = format;
		this.h = startTimeUs;
		this.i = endTimeUs;
	}
}
