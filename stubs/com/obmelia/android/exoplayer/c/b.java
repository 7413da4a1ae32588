// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DASH segment index.
package com.obmelia.android.exoplayer.c;

import com.obmelia.android.exoplayer.c.a.g;

public interface b {
	int a();

	int a(long timeUs);

	long a(int segmentNum, long periodDurationUs);

	g b(int segmentNum);
}
