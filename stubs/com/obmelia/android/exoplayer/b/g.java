// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a source of chunks: its tracks, duration and the chunk at an index for the enabled track.
package com.obmelia.android.exoplayer.b;

import java.io.IOException;

public interface g {
	void prepare() throws IOException;

	int getTrackCount();

	j getFormat(int track);

	void enable(int track);

	void disable();

	/** -1 when unknown. */
	long getDurationUs();

	int getChunkIndex(long positionUs);

	/** Null past the last chunk. */
	n getChunk(int index, long positionUs) throws IOException;
}
