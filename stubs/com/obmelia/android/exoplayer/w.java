// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a source of samples for one renderer, with its tracks and duration.
package com.obmelia.android.exoplayer;

import android.media.MediaCodec;

import com.obmelia.android.exoplayer.b.j;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface w {
	int SAMPLE_READ = -4;
	int END_OF_STREAM = -1;

	void prepare() throws IOException;

	int getTrackCount();

	/** Null when the track's format is not known before its first sample. */
	j getFormat(int track);

	void enable(int track, long positionUs);

	void disable(int track);

	/** -1 when unknown. */
	long getDurationUs();

	/** Reads the next sample of the enabled track into sample, or returns END_OF_STREAM. */
	int readData(int track, Sample sample) throws IOException;

	void seekToUs(long positionUs);

	final class Sample {
		public ByteBuffer data;
		public int size;
		public long timeUs;
		public long durationUs;
		public j format;
		public MediaCodec.CryptoInfo cryptoInfo;
	}
}
