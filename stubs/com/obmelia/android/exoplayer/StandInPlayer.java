// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the player itself. Its own thread prepares the renderers, then every 10 ms advances the
// position with the clock while playing, feeds each enabled renderer up to it and derives the
// state: buffering while a renderer has no media past the position, ended at the duration.
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Unlike ExoPlayer, whose position follows the media clock of a renderer that has one, the
 * position here only advances with System.nanoTime while the state is 4 and playWhenReady is set,
 * so the renderers are fed but never set the pace.
 */
final class StandInPlayer implements i_2 {
	private interface Command {
		void run() throws h_2;
	}

	private final CopyOnWriteArrayList<c> listeners = new CopyOnWriteArrayList<>();
	private final LinkedBlockingQueue<Command> commands = new LinkedBlockingQueue<>();
	private final Handler eventHandler;
	private final Thread thread;
	private final int[] selectedTracks = new int[8];
	private A[] renderers = new A[0];
	private boolean working;
	private volatile boolean released;
	private volatile boolean playWhenReady;
	private volatile int state = 1;
	private volatile int visibleState = 1;
	private volatile long positionUs;
	private volatile long durationUs = -1;
	private volatile long bufferedUs;
	private long lastTickMs;

	StandInPlayer() {
		Looper looper = Looper.myLooper();
		eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "StandInPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	@Override public void a(c listener) { listeners.add(listener); }

	@Override
	public void a(final A[] renderers) {
		commands.add(new Command() {
			@Override
			public void run() throws h_2 {
				prepare(renderers);
			}
		});
	}

	@Override
	public void a(final t component, final int what, final Object message) {
		commands.add(new Command() {
			@Override
			public void run() throws h_2 {
				component.handleMessage(what, message);
			}
		});
	}

	@Override
	public void a(final t component, final Object message) {
		if (released) return;
		final CountDownLatch done = new CountDownLatch(1);
		commands.add(new Command() {
			@Override
			public void run() throws h_2 {
				try {
					component.handleMessage(1, message);
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void a(final int rendererIndex, final int trackIndex) {
		commands.add(new Command() {
			@Override
			public void run() throws h_2 {
				selectTrack(rendererIndex, trackIndex);
			}
		});
	}

	/**
	 * Here onPlayWhenReadyCommitted is posted at once with the state change, where ExoPlayer sends
	 * it only after its playback thread has taken the change.
	 */
	@Override
	public void a(boolean playWhenReady) {
		if (this.playWhenReady != playWhenReady) {
			this.playWhenReady = playWhenReady;
			eventHandler.post(new Runnable() {
				@Override
				public void run() {
					for (c listener : listeners) listener.onPlayerStateChanged(StandInPlayer.this.playWhenReady, visibleState);
					for (c listener : listeners) listener.onPlayWhenReadyCommitted();
				}
			});
		}
	}

	@Override
	public void a(final long positionMs) {
		positionUs = positionMs * 1000;
		commands.add(new Command() {
			@Override
			public void run() throws h_2 {
				seek(positionMs);
			}
		});
	}

	/** The state as last reported to the listeners. */
	@Override public int a() { return visibleState; }
	@Override public boolean b() { return playWhenReady; }

	@Override
	public void c() {
		commands.add(new Command() {
			@Override
			public void run() {
				stop();
			}
		});
	}

	/**
	 * Returns as soon as the release is queued, where ExoPlayer's release waits until its playback
	 * thread has released.
	 */
	@Override
	public void d() {
		commands.add(new Command() {
			@Override
			public void run() {
				stop();
				released = true;
			}
		});
	}

	@Override public long e() { return positionUs / 1000; }
	@Override public long f() { return durationUs < 0 ? -1 : durationUs / 1000; }

	/**
	 * A known duration of zero gives 0 here, where ExoPlayer reports 100.
	 */
	@Override
	public int g() {
		long duration = durationUs;
		return duration <= 0 ? 0 : (int) Math.min(100, Math.max(bufferedUs, positionUs) * 100 / duration);
	}

	/** Runs the commands in order; while prepared, does some work at least every 10 ms. */
	private void loop() {
		while (!released) {
			try {
				Command command = working ? commands.poll(10, TimeUnit.MILLISECONDS) : commands.take();
				if (command != null) {
					command.run();
				}
				if (working) {
					doSomeWork();
				}
			} catch (InterruptedException e) {
				return;
			} catch (h_2 e) {
				fail(e);
			} catch (RuntimeException e) {
				fail(new h_2(e));
			}
		}
	}

	private void fail(final h_2 error) {
		stop();
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				for (c listener : listeners) listener.onPlayerError(error);
			}
		});
	}

	private static long nowMs() {
		return System.nanoTime() / 1000000;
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
		lastTickMs = nowMs();
		working = true;
	}

	private void doSomeWork() throws h_2 {
		long nowMs = nowMs();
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
			working = false;
			return;
		}
		setState(ready ? 4 : 3);
	}

	private void seek(long positionMs) throws h_2 {
		positionUs = positionMs * 1000;
		if (state < 3) return;
		for (A renderer : renderers) renderer.seekTo(positionUs);
		setState(3);
		lastTickMs = nowMs();
		working = true;
	}

	private void selectTrack(int rendererIndex, int trackIndex) throws h_2 {
		if (selectedTracks[rendererIndex] == trackIndex) return;
		selectedTracks[rendererIndex] = trackIndex;
		if (state < 3 || rendererIndex >= renderers.length) return;
		A renderer = renderers[rendererIndex];
		renderer.disable();
		if (trackIndex >= 0 && trackIndex < renderer.getTrackCount()) renderer.enable(trackIndex, positionUs);
		if (state == 5) setState(3);
		working = true;
	}

	private void stop() {
		working = false;
		for (A renderer : renderers) renderer.disable();
		renderers = new A[0];
		setState(1);
	}

	private void setState(int state) {
		if (this.state != state) {
			this.state = state;
			notifyState(state);
		}
	}

	private void notifyState(final int state) {
		final boolean playWhenReady = this.playWhenReady;
		eventHandler.post(new Runnable() {
			@Override
			public void run() {
				visibleState = state;
				for (c listener : listeners) listener.onPlayerStateChanged(playWhenReady, state);
			}
		});
	}
}
