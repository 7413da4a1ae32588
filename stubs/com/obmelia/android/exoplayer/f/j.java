// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the HLS sample source over an HLS chunk source.
package com.obmelia.android.exoplayer.f;

import android.os.Handler;

import com.obmelia.android.exoplayer.l;

public final class j extends com.obmelia.android.exoplayer.b.f {
	public interface a_2 extends com.obmelia.android.exoplayer.b.f.a_2 {
	}

	public j(c chunkSource, l loadControl, int bufferSize, Handler handler, a_2 listener) {
		super(chunkSource, loadControl, bufferSize, handler, listener, 0);
	}

	public j(c chunkSource, l loadControl) {
		this(chunkSource, loadControl, 0, null, null);
	}
}
