// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the hook through which a renderer hands each sample to the codec (the fork's setMediaCodecFacade).
package com.obmelia.android.exoplayer;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface MediaCodecFacade {
	/** codec is null in the stand-in, which decodes nothing; cryptoInfo is null for clear samples. */
	void queueInputBuffer(MediaCodec codec, int index, ByteBuffer data, int offset, int size,
			MediaCodec.CryptoInfo cryptoInfo, long presentationTimeUs, int flags);
}
