// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a subtitle: its event times and the cues at a time.
package com.obmelia.android.exoplayer.text;

import java.util.List;

public interface e_2 {
	int a(long timeUs);

	int a();

	long a(int index);

	List<b_2> b(long timeUs);
}
