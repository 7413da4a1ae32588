// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the player. States: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended.
package com.obmelia.android.exoplayer;

public interface i_2 {
	final class b {
		private b() {
		}

		/** Listener events arrive on the looper of the calling thread (the main looper if it has none). */
		public static i_2 a(int minBufferMs, int minRebufferMs) {
			return new StandInPlayer();
		}
	}

	interface c {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayWhenReadyCommitted();

		void onPlayerError(h_2 error);
	}

	void a(c listener);

	/** Prepares the renderers; slot i of setSelectedTrack applies to renderers[i]. */
	void a(A[] renderers);

	/** Delivers a message to a component on the player's thread. */
	void a(t component, int what, Object message);

	/** Delivers message 1 (the surface) to a component and waits until it is taken. */
	void a(t component, Object message);

	/** Selects a track of a renderer slot; -1 disables the slot. */
	void a(int rendererIndex, int trackIndex);

	void a(boolean playWhenReady);

	void a(long positionMs);

	int a();

	boolean b();

	void c();

	void d();

	long e();

	long f();

	int g();
}
