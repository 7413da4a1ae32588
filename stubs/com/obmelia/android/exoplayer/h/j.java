// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the default bandwidth meter: it times each transfer and reports the bit rate it measured.
package com.obmelia.android.exoplayer.h;

import android.os.Handler;
import android.os.SystemClock;

public final class j implements d {
	private final Handler handler;
	private final d.a_2 listener;
	private long startMs;
	private long bytes;
	private volatile long estimate = -1;

	public j(Handler handler, d.a_2 listener) {
		this.handler = handler;
		this.listener = listener;
	}

	@Override
	public long a() {
		return estimate;
	}

	@Override
	public synchronized void onTransferStart() {
		startMs = SystemClock.elapsedRealtime();
		bytes = 0;
	}

	@Override
	public synchronized void onBytesTransferred(int count) {
		bytes += count;
	}

	@Override
	public synchronized void onTransferEnd() {
		final int elapsedMs = (int) Math.max(1, SystemClock.elapsedRealtime() - startMs);
		final long loaded = bytes;
		final long bitrate = loaded * 8000 / elapsedMs;
		estimate = bitrate;
		if (handler != null && listener != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onBandwidthSample(elapsedMs, loaded, bitrate);
				}
			});
		}
	}
}
