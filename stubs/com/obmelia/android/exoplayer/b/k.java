// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// chooses the format of the next chunk.
package com.obmelia.android.exoplayer.b;

import java.util.List;

public interface k {
	final class a_2 {
		/** Queue size to keep. */
		public int a;
		/** Why the format changed. */
		public int b;
		public j c;
	}

	void enable();

	void disable();

	void evaluate(List<? extends n> queue, long positionUs, j[] formats, a_2 evaluation);
}
