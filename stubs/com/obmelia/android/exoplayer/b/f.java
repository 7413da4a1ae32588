// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the chunk sample source: it loads each chunk through its data source (reporting the load) and
// gives the whole chunk as one sample.
package com.obmelia.android.exoplayer.b;

import android.os.Handler;

import com.obmelia.android.exoplayer.l;
import com.obmelia.android.exoplayer.w;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class f implements w {
	public interface a_2 {
		void onLoadStarted(int sourceId, long length, int type, int trigger, j format, long mediaStartTimeMs, long mediaEndTimeMs);

		void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, j format, long mediaStartTimeMs,
				long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

		void onLoadCanceled(int sourceId, long bytesLoaded);

		void onLoadError(int sourceId, IOException e);

		void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs);

		void onDownstreamFormatChanged(int sourceId, j format, int trigger, long mediaTimeMs);
	}

	private final g chunkSource;
	private final Handler handler;
	private final a_2 listener;
	private final int sourceId;
	private boolean prepared;
	private int nextIndex;
	private long positionUs;
	private j format;

	/**
	 * loadControl and bufferSize are ignored and nothing is loaded ahead, unlike ExoPlayer's
	 * ChunkSampleSource, which loads chunks on its own loader thread within the load control's
	 * limits.
	 */
	public f(g chunkSource, l loadControl, int bufferSize, Handler handler, a_2 listener, int sourceId) {
		this.chunkSource = chunkSource;
		this.handler = handler;
		this.listener = listener;
		this.sourceId = sourceId;
	}

	@Override
	public void prepare() throws IOException {
		if (!prepared) {
			chunkSource.prepare();
			prepared = true;
		}
	}

	@Override public int getTrackCount() { return chunkSource.getTrackCount(); }
	@Override public j getFormat(int track) { return chunkSource.getFormat(track); }
	@Override public long getDurationUs() { return chunkSource.getDurationUs(); }

	@Override
	public void enable(int track, long positionUs) {
		chunkSource.enable(track);
		format = null;
		seekToUs(positionUs);
	}

	@Override
	public void disable(int track) {
		chunkSource.disable();
	}

	@Override
	public void seekToUs(long positionUs) {
		this.positionUs = positionUs;
		nextIndex = chunkSource.getChunkIndex(positionUs);
	}

	/**
	 * The chunk is loaded in full on the calling thread and handed back as one sample, where
	 * ExoPlayer extracts samples from chunks it has already loaded.
	 */
	@Override
	public int readData(int track, Sample sample) throws IOException {
		final n chunk = chunkSource.getChunk(nextIndex, positionUs);
		if (chunk == null) {
			return END_OF_STREAM;
		}
		final long startMs = android.os.SystemClock.elapsedRealtime();
		post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadStarted(sourceId, chunk.b.e, 1, 0, chunk.d, chunk.h / 1000, chunk.i / 1000);
			}
		});
		final byte[] data;
		try {
			data = load(chunk);
		} catch (final IOException e) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLoadError(sourceId, e);
				}
			});
			throw e;
		}
		final long endMs = android.os.SystemClock.elapsedRealtime();
		post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadCompleted(sourceId, data.length, 1, 0, chunk.d, chunk.h / 1000, chunk.i / 1000, endMs, endMs - startMs);
			}
		});
		if (chunk.d != format) {
			format = chunk.d;
			post(new Runnable() {
				@Override
				public void run() {
					listener.onDownstreamFormatChanged(sourceId, chunk.d, 0, chunk.h / 1000);
				}
			});
		}
		sample.data = ByteBuffer.wrap(data);
		sample.size = data.length;
		sample.timeUs = chunk.h;
		sample.durationUs = chunk.i - chunk.h;
		sample.format = chunk.d;
		sample.cryptoInfo = null;
		positionUs = chunk.i;
		nextIndex++;
		return SAMPLE_READ;
	}

	private static byte[] load(n chunk) throws IOException {
		chunk.a.open(chunk.b);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = chunk.a.read(buffer, 0, buffer.length)) != -1; ) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		} finally {
			chunk.a.close();
		}
	}

	private void post(Runnable event) {
		if (handler != null && listener != null) {
			handler.post(event);
		}
	}
}
