// Stand-in for the third-party native players of the NEXPLAYER and NXP_LIFEVIBES configurations
// (NexPlayer, the LifeVibes player), which cannot be had. It plays only what the SDK hands it: the
// HLS playlist at the URI from openNativeSession, the local proxy's output (of a master playlist,
// its first variant). Its own thread reads that playlist, then advances the position with the
// clock while playing and requests each segment through the proxy as the position reaches it; it
// decodes nothing. Prepared, seek complete, completion and a failed request reach the SDK's
// MediaPlayer listeners on the main looper.
package com.obmelia.drmagent.v2.internal.natives;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.player.BaseMediaPlayer;
import com.obmelia.drmagent.v2.mediaplayer.CodecCounters;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Playback here is a clock and not decoding: a loop thread moves position forward by elapsed wall
 * time, but never past the end of the last segment it has fetched, so a slow fetch holds the
 * position still. The thread field is a stop token, because stop and reset set it to null and the
 * loop and fail both check that it still names their own thread. Fields are read and written under
 * the instance lock, apart from the listener fields. Surface, display, volume and wake calls are
 * ignored, and the video size and audio session always read 0.
 */
public final class ProxyPlayer extends BaseMediaPlayer {
	private final URI uri;
	private final List<URL> segments = new ArrayList<>();
	private final List<Long> ends = new ArrayList<>();
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnSeekCompleteListener seekCompleteListener;
	private OnErrorListener errorListener;
	private volatile Thread thread;
	private volatile IOException error;
	private boolean playing;
	private boolean prepared;
	private boolean completed;
	private boolean looping;
	private long position;
	private long duration = -1;
	/** The segment to request when the position reaches its start. */
	private int next;

	public ProxyPlayer(DRMContentImpl content, URI uri, PlayerType type) {
		super(content, Looper.getMainLooper(), type);
		this.uri = uri;
	}

	@Override
	public synchronized void prepareAsync() {
		reset();
		thread = new Thread(this::run, "ProxyPlayer");
		thread.setDaemon(true);
		thread.start();
	}

	/** Waits until the playlist is read. */
	@Override
	public void prepare() throws IOException {
		prepareAsync();
		while (!isPrepared()) {
			if (error != null) {
				throw error;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
	}

	private synchronized boolean isPrepared() {
		return prepared;
	}

	private void run() {
		Thread self = Thread.currentThread();
		try {
			read(uri.toURL());
		} catch (IOException e) {
			fail(e);
			return;
		}
		synchronized (this) {
			prepared = true;
		}
		handler.post(() -> {
			if (preparedListener != null) preparedListener.onPrepared(this);
		});
		long last = now();
		while (thread == self) {
			URL request = null;
			synchronized (this) {
				long now = now();
				if (playing && next < segments.size() && (next == 0 ? 0 : ends.get(next - 1)) <= position) {
					request = segments.get(next++);
				} else if (playing) {
					position = Math.min(position + now - last, next == 0 ? 0 : ends.get(next - 1));
					if (position >= duration) {
						complete();
					}
				}
				last = now;
			}
			if (request != null) {
				try {
					fetch(request);
				} catch (IOException e) {
					fail(e);
					return;
				}
				last = now();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Reads the media playlist's segments and their durations; a master playlist's first variant instead. */
	private void read(URL url) throws IOException {
		boolean master = false;
		float length = 0;
		long end = 0;
		for (String line : new String(fetch(url), StandardCharsets.UTF_8).split("\r?\n")) {
			line = line.trim();
			if (line.startsWith("#EXT-X-STREAM-INF:")) {
				master = true;
			} else if (line.startsWith("#EXTINF:")) {
				length = Float.parseFloat(line.substring(8).split(",")[0].trim());
			} else if (!line.isEmpty() && !line.startsWith("#")) {
				if (master) {
					read(new URL(url, line));
					return;
				}
				end += Math.round(length * 1000);
				synchronized (this) {
					segments.add(new URL(url, line));
					ends.add(end);
				}
			}
		}
		synchronized (this) {
			duration = end;
		}
	}

	private static byte[] fetch(URL url) throws IOException {
		try (InputStream in = url.openStream()) {
			return in.readAllBytes();
		}
	}

	private void complete() {
		completed = true;
		if (looping) {
			seekTo(0);
			return;
		}
		playing = false;
		handler.post(() -> {
			if (completionListener != null) completionListener.onCompletion(this);
		});
	}

	private void fail(final IOException e) {
		synchronized (this) {
			if (thread != Thread.currentThread()) {
				return;
			}
			error = e;
			playing = false;
			prepared = false;
			thread = null;
		}
		handler.post(() -> {
			if (errorListener != null) errorListener.onError(this, OnErrorEventType.MEDIA_ERROR_IO, e);
		});
	}

	private static long now() {
		return System.nanoTime() / 1000000;
	}

	@Override
	public synchronized void start() {
		if (completed) {
			seekTo(0);
		}
		playing = true;
	}

	@Override public synchronized void pause() { playing = false; }

	/** The segment holding that position is the next one requested. */
	@Override
	public synchronized void seekTo(long msec) {
		position = Math.max(0, Math.min(msec, duration));
		completed = false;
		for (next = 0; next < ends.size() && ends.get(next) <= position; next++) {
		}
		handler.post(() -> {
			if (seekCompleteListener != null) seekCompleteListener.onSeekComplete(this);
		});
	}

	@Override
	public synchronized void stop() {
		thread = null;
		playing = prepared = false;
	}

	@Override
	public synchronized void reset() {
		stop();
		error = null;
		completed = false;
		segments.clear();
		ends.clear();
		position = next = 0;
		duration = -1;
	}

	@Override public void release() { stop(); }
	@Override public synchronized boolean isPlaying() { return playing; }
	@Override public synchronized long getCurrentPosition() { return position; }
	@Override public synchronized long getDuration() { return duration; }
	@Override public synchronized void setLooping(boolean looping) { this.looping = looping; }
	@Override public synchronized boolean isLooping() { return looping; }
	@Override public void setOnPreparedListener(OnPreparedListener l) { preparedListener = l; }
	@Override public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
	@Override public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekCompleteListener = l; }
	@Override public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
	@Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { }
	@Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { }
	@Override public void setOnInfoListener(OnInfoListener l) { }
	@Override public void setDisplay(SurfaceHolder surfaceHolder) { }
	@Override public void setSurface(Surface surface) { }
	@Override public void setScreenOnWhilePlaying(boolean screenOn) { }
	@Override public void setWakeMode(Context context, int mode) { }
	@Override public void setAudioSessionId(int id) { }
	@Override public int getAudioSessionId() { return 0; }
	@Override public void attachAuxEffect(int effectId) { }
	@Override public void setVolume(float leftVolume, float rightVolume) { }
	@Override public int getVideoWidth() { return 0; }
	@Override public int getVideoHeight() { return 0; }
	@Override public void updateCodecCounters(CodecCounters counters) { }
	@Override public void setNextMediaPlayer(MediaPlayer next) { }
	@Override public Object retrieveMediaPlayer() { return this; }
}
