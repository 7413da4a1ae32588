// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the player itself. Its own thread prepares the renderers, then every 10 ms advances the
// position with the clock while playing, feeds each enabled renderer up to it and derives the
// state: buffering while a renderer has no media past the position, ended at the duration.
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

final class StandInPlayer implements i_2, Handler.Callback {
	private static final int PREPARE = 0, WORK = 1, SEEK = 2, STOP = 3, RELEASE = 4, TRACK = 5, MESSAGE = 6;
	private final CopyOnWriteArrayList<c> listeners = new CopyOnWriteArrayList<>();
	private final Handler eventHandler;
	private final HandlerThread thread;
	private final Handler handler;
	private final int[] selectedTracks = new int[8];
	private A[] renderers = new A[0];
	private volatile boolean playWhenReady;
	private volatile int state = 1;
	private volatile long positionUs;
	private volatile long durationUs = -1;
	private volatile long bufferedUs;
	private long lastTickMs;

	StandInPlayer() {
		Looper looper = Looper.myLooper();
		eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		thread = new HandlerThread("StandInPlayer");
		thread.start();
		handler = new Handler(thread.getLooper(), this);
	}

	@Override public void a(c listener) { listeners.add(listener); }
	@Override public void a(A[] renderers) { handler.obtainMessage(PREPARE, renderers).sendToTarget(); }
	@Override public void a(t component, int what, Object message) {
		handler.obtainMessage(MESSAGE, what, 0, new Object[] {component, message}).sendToTarget();
	}

	@Override
	public void a(final t component, final Object message) {
		if (Looper.myLooper() == thread.getLooper()) {
			deliver(component, 1, message);
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				deliver(component, 1, message);
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override public void a(int rendererIndex, int trackIndex) { handler.obtainMessage(TRACK, rendererIndex, trackIndex).sendToTarget(); }

	@Override
	public void a(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			notifyState();
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					for (c listener : listeners) listener.onPlayWhenReadyCommitted();
				}
			});
		}
	}

	@Override public void a(long positionMs) { positionUs = positionMs * 1000; handler.obtainMessage(SEEK, positionMs).sendToTarget(); }
	@Override public int a() { return state; }
	@Override public boolean b() { return playWhenReady; }
	@Override public void c() { handler.sendEmptyMessage(STOP); }
	@Override public void d() { handler.sendEmptyMessage(RELEASE); }
	@Override public long e() { return positionUs / 1000; }
	@Override public long f() { return durationUs < 0 ? -1 : durationUs / 1000; }

	@Override
	public int g() {
		long duration = durationUs;
		return duration <= 0 ? 0 : (int) Math.min(100, Math.max(bufferedUs, positionUs) * 100 / duration);
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			switch (msg.what) {
				case PREPARE: prepare((A[]) msg.obj); break;
				case WORK: doSomeWork(); break;
				case SEEK: seek((Long) msg.obj); break;
				case STOP: stop(); break;
				case RELEASE: stop(); thread.quit(); break;
				case TRACK: selectTrack(msg.arg1, msg.arg2); break;
				case MESSAGE: Object[] target = (Object[]) msg.obj; ((t) target[0]).handleMessage(msg.arg1, target[1]); break;
			}
		} catch (final h_2 e) {
			stop();
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					for (c listener : listeners) listener.onPlayerError(e);
				}
			});
		}
		return true;
	}

	private void deliver(t component, int what, Object message) {
		try {
			component.handleMessage(what, message);
		} catch (h_2 e) {
			throw new IllegalStateException(e);
		}
	}

	private void prepare(A[] renderers) throws h_2 {
		stop();
		this.renderers = renderers;
		setState(2);
		long duration = -1;
		for (A renderer : renderers) {
			renderer.prepare();
			duration = Math.max(duration, renderer.getDurationUs());
		}
		durationUs = duration;
		for (int i = 0; i < renderers.length; i++) {
			if (selectedTracks[i] >= 0 && selectedTracks[i] < renderers[i].getTrackCount()) {
				renderers[i].enable(selectedTracks[i], positionUs);
			}
		}
		setState(3);
		lastTickMs = SystemClock.elapsedRealtime();
		handler.sendEmptyMessage(WORK);
	}

	private void doSomeWork() throws h_2 {
		long nowMs = SystemClock.elapsedRealtime();
		if (state == 4 && playWhenReady) {
			positionUs += (nowMs - lastTickMs) * 1000;
			if (durationUs >= 0) positionUs = Math.min(positionUs, durationUs);
		}
		lastTickMs = nowMs;
		boolean ready = true, ended = true;
		long buffered = Long.MAX_VALUE;
		for (A renderer : renderers) {
			renderer.doSomeWork(positionUs);
			ready &= renderer.isReady(positionUs);
			ended &= renderer.isEnded(positionUs);
			long rendererBuffered = renderer.getBufferedPositionUs();
			if (rendererBuffered >= 0) buffered = Math.min(buffered, rendererBuffered);
		}
		bufferedUs = buffered == Long.MAX_VALUE ? positionUs : buffered;
		if (ended || durationUs >= 0 && positionUs >= durationUs) {
			setState(5);
			return;
		}
		setState(ready ? 4 : 3);
		handler.sendEmptyMessageDelayed(WORK, 10);
	}

	private void seek(long positionMs) throws h_2 {
		positionUs = positionMs * 1000;
		if (state < 3) return;
		for (A renderer : renderers) renderer.seekTo(positionUs);
		setState(3);
		handler.removeMessages(WORK);
		lastTickMs = SystemClock.elapsedRealtime();
		handler.sendEmptyMessage(WORK);
	}

	private void selectTrack(int rendererIndex, int trackIndex) throws h_2 {
		if (selectedTracks[rendererIndex] == trackIndex) return;
		selectedTracks[rendererIndex] = trackIndex;
		if (state < 3 || rendererIndex >= renderers.length) return;
		A renderer = renderers[rendererIndex];
		renderer.disable();
		if (trackIndex >= 0 && trackIndex < renderer.getTrackCount()) renderer.enable(trackIndex, positionUs);
		if (state == 5) setState(3);
		if (!handler.hasMessages(WORK)) handler.sendEmptyMessage(WORK);
	}

	private void stop() {
		handler.removeMessages(WORK);
		for (A renderer : renderers) renderer.disable();
		renderers = new A[0];
		setState(1);
	}

	private void setState(int state) {
		if (this.state != state) {
			this.state = state;
			notifyState();
		}
	}

	private void notifyState() {
		final boolean playWhenReady = this.playWhenReady;
		final int state = this.state;
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				for (c listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}
}
