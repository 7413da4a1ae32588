// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DRM session as a renderer sees it (the SDK implements it).
package com.obmelia.android.exoplayer.d;

import android.media.MediaCrypto;

public interface b {
	void open(a_2 drmInitData);

	void close();

	int getState();

	MediaCrypto getMediaCrypto();

	boolean requiresSecureDecoderComponent(String mimeType);

	Exception getError();
}
