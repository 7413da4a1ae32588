// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a data source.
package com.obmelia.android.exoplayer.h;

import java.io.IOException;

public interface f {
	/** Returns the length, or -1 when unknown. */
	long open(h dataSpec) throws IOException;

	/** Returns -1 at the end. */
	int read(byte[] buffer, int offset, int length) throws IOException;

	void close() throws IOException;
}
