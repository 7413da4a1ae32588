// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the codec renderer: it reads the samples due from its source and hands them to the codec facade.
// Nothing is decoded or drawn.
package com.obmelia.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.obmelia.android.exoplayer.b.j;

import java.io.IOException;

public abstract class p extends A {
	public static final class a_2 extends Exception {
		public a_2(String message) {
			super(message);
		}
	}

	/** Events of every codec renderer. */
	public interface EventListener {
		void onDecoderInitializationError(a_2 e);

		void onCryptoError(MediaCodec.CryptoException e);

		void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);
	}

	public final c_2 codecCounters = new c_2();
	protected final w source;
	protected final Handler eventHandler;
	private MediaCodecFacade facade;
	private final w.Sample sample = new w.Sample();
	private int track = -1;
	private long bufferedUs;
	private boolean sourceEnded;
	private j format;

	protected p(w source, Handler eventHandler) {
		this.source = source;
		this.eventHandler = eventHandler;
	}

	public final void setMediaCodecFacade(MediaCodecFacade facade) {
		this.facade = facade;
	}

	@Override
	protected void prepare() throws h_2 {
		try {
			// The source is prepared in one blocking call here, whereas ExoPlayer's sample sources
			// are polled through prepare(positionUs) until they report true, with the renderer
			// staying unprepared in between.
			source.prepare();
		} catch (IOException e) {
			throw new h_2(e);
		}
	}

	@Override
	protected int getTrackCount() {
		return source.getTrackCount();
	}

	@Override
	protected long getDurationUs() {
		return source.getDurationUs();
	}

	@Override
	protected void enable(int track, long positionUs) {
		this.track = track;
		source.enable(track, positionUs);
		codecCounters.a++;
		seekTo(positionUs);
	}

	@Override
	protected void disable() {
		if (track != -1) {
			source.disable(track);
			codecCounters.b++;
			track = -1;
		}
	}

	@Override
	protected void seekTo(long positionUs) {
		source.seekToUs(positionUs);
		bufferedUs = positionUs;
		sourceEnded = false;
	}

	@Override
	protected void doSomeWork(long positionUs) throws h_2 {
		// Keeps one sample ahead of the position.
		while (track != -1 && !sourceEnded && bufferedUs <= positionUs) {
			int result;
			try {
				result = source.readData(track, sample);
			} catch (IOException e) {
				throw new h_2(e);
			}
			if (result == w.END_OF_STREAM) {
				sourceEnded = true;
				return;
			}
			if (sample.format != null && sample.format != format) {
				format = sample.format;
				onFormatChanged(format);
			}
			if (facade != null) {
				facade.queueInputBuffer(null, codecCounters.c, sample.data, 0, sample.size, sample.cryptoInfo, sample.timeUs, 0);
			}
			codecCounters.c++;
			codecCounters.f++;
			bufferedUs = sample.timeUs + sample.durationUs;
			onSampleQueued();
		}
	}

	protected void onFormatChanged(j format) {
		codecCounters.d++;
	}

	protected void onSampleQueued() {
	}

	@Override
	protected boolean isReady(long positionUs) {
		return track == -1 || sourceEnded || bufferedUs > positionUs;
	}

	@Override
	protected boolean isEnded(long positionUs) {
		return track == -1 || sourceEnded && positionUs >= bufferedUs;
	}

	@Override
	protected long getBufferedPositionUs() {
		return bufferedUs;
	}

	protected final void post(Runnable event) {
		if (eventHandler != null) {
			eventHandler.post(event);
		}
	}
}
