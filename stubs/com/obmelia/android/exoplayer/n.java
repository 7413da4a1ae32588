// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the audio renderer: keeps the volume, session and effect it is given; plays nothing.
package com.obmelia.android.exoplayer;

import android.os.Handler;

import com.obmelia.android.exoplayer.d.b;

public class n extends p {
	public interface a_2 extends p.EventListener {
		void onAudioTrackInitializationError(com.obmelia.android.exoplayer.a.b.d e);

		void onAudioTrackWriteError(com.obmelia.android.exoplayer.a.b.f e);

		void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
	}

	private float volume = 1f;
	private float auxVolume;
	private int audioSessionId;
	private int auxEffectId;

	public n(w source, o selector, b drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler,
			a_2 listener, com.obmelia.android.exoplayer.a.a_2 audioCapabilities, int streamType) {
		super(source, eventHandler);
	}

	public final void setAudioSessionId(int audioSessionId) {
		this.audioSessionId = audioSessionId;
	}

	public final void setAuxEffectId(int auxEffectId) {
		this.auxEffectId = auxEffectId;
	}

	@Override
	public void handleMessage(int what, Object message) {
		if (what == 1) {
			volume = (Float) message;
		} else if (what == 4) {
			auxVolume = (Float) message;
		}
	}
}
