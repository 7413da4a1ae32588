// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the video renderer: reports the video size of each new format and the first sample drawn to a surface.
package com.obmelia.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.d.b;

public class r extends p {
	public interface a_2 extends p.EventListener {
		void onDroppedFrames(int count, long elapsed);

		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

		void onDrawnToSurface(Surface surface);
	}

	private final a_2 listener;
	private Surface surface;
	private boolean drawn;

	public r(Context context, w source, o selector, long allowedJoiningTimeMs, Handler eventHandler, a_2 listener) {
		this(context, source, selector, allowedJoiningTimeMs, null, false, eventHandler, listener);
	}

	public r(Context context, w source, o selector, long allowedJoiningTimeMs, b drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, a_2 listener) {
		super(source, eventHandler);
		this.listener = listener;
	}

	@Override
	public void handleMessage(int what, Object message) {
		if (what == 1) {
			surface = (Surface) message;
			drawn = false;
		}
	}

	@Override
	protected void onFormatChanged(final j format) {
		super.onFormatChanged(format);
		if (listener != null && format.d > 0) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onVideoSizeChanged(format.d, format.e, 0, 1f);
				}
			});
		}
	}

	@Override
	protected void onSampleQueued() {
		final Surface target = surface;
		if (!drawn && target != null && listener != null) {
			drawn = true;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onDrawnToSurface(target);
				}
			});
		}
	}
}
