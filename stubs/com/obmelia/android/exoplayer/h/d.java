// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the bandwidth meter: its estimate in bits per second, -1 before the first transfer.
package com.obmelia.android.exoplayer.h;

public interface d extends q {
	interface a_2 {
		void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
	}

	long a();
}
