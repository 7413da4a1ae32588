// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the DASH chunk source. It takes the manifest its fetcher loaded and gives one chunk per segment
// of the first period's representations of its type: video as one track, each chunk from the
// representation the format evaluator picks; audio and text as one track per representation.
package com.obmelia.android.exoplayer.c;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.b.g;
import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.b.n;
import com.obmelia.android.exoplayer.c.a.h;
import com.obmelia.android.exoplayer.i.k;
import com.obmelia.android.exoplayer.z;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class a_2 implements g {
	public interface a_3 {
		void onAvailableRangeChanged(int sourceId, z availableRange);
	}

	private final k<com.obmelia.android.exoplayer.c.a.d> manifestFetcher;
	private final e trackSelector;
	private final com.obmelia.android.exoplayer.h.f dataSource;
	private final com.obmelia.android.exoplayer.b.k formatEvaluator;
	private final com.obmelia.android.exoplayer.b.k.a_2 evaluation = new com.obmelia.android.exoplayer.b.k.a_2();
	private final List<h.a> representations = new ArrayList<>();
	private long durationUs = -1;
	private int track;

	/**
	 * eventHandler, listener and sourceId are ignored, so onAvailableRangeChanged is never called,
	 * where ExoPlayer's DashChunkSource reports the available range.
	 */
	public a_2(k<com.obmelia.android.exoplayer.c.a.d> manifestFetcher, e trackSelector,
			com.obmelia.android.exoplayer.h.f dataSource, com.obmelia.android.exoplayer.b.k formatEvaluator,
			Handler eventHandler, a_3 listener, int sourceId) {
		this.manifestFetcher = manifestFetcher;
		this.trackSelector = trackSelector;
		this.dataSource = dataSource;
		this.formatEvaluator = formatEvaluator;
	}

	@Override
	public void prepare() throws IOException {
		// Only the first period's representations are read, and the manifest is not refreshed
		// afterwards, as ExoPlayer's source does for a live stream.
		com.obmelia.android.exoplayer.c.a.d manifest = manifestFetcher.a();
		durationUs = manifest.b * 1000;
		for (com.obmelia.android.exoplayer.c.a.a_2 set : manifest.a(0).c) {
			for (h representation : set.c) {
				String mime = representation.c.b;
				int type = mime.contains("video") ? 0 : mime.contains("audio") ? 1 : 2;
				if (type == trackSelector.type) {
					representations.add((h.a) representation);
				}
			}
		}
		if (trackSelector.type == 0) {
			Collections.sort(representations, new Comparator<h.a>() {
				@Override
				public int compare(h.a one, h.a other) {
					return other.c.c_3 - one.c.c_3;
				}
			});
		}
	}

	@Override
	public int getTrackCount() {
		return trackSelector.type == 0 ? Math.min(1, representations.size()) : representations.size();
	}

	@Override
	public j getFormat(int track) {
		return representations.get(trackSelector.type == 0 ? 0 : track).c;
	}

	@Override
	public void enable(int track) {
		this.track = track;
		evaluation.c = null;
		if (formatEvaluator != null) {
			formatEvaluator.enable();
		}
	}

	@Override
	public void disable() {
		if (formatEvaluator != null) {
			formatEvaluator.disable();
		}
	}

	@Override
	public long getDurationUs() {
		return durationUs;
	}

	@Override
	public int getChunkIndex(long positionUs) {
		h.a representation = representations.get(trackSelector.type == 0 ? 0 : track);
		return representation.a(positionUs) - representation.a();
	}

	@Override
	public n getChunk(int index, long positionUs) throws IOException {
		h.a representation = pick(positionUs);
		if (index >= representation.count()) {
			return null;
		}
		int segment = representation.a() + index;
		long startUs = representation.d(segment);
		return new n(dataSource, new com.obmelia.android.exoplayer.h.h(Uri.parse(representation.b(segment).b())), representation.c,
				startUs, startUs + representation.a(segment, durationUs));
	}

	/** The enabled track's representation, or for video the one whose format the evaluator picks. */
	private h.a pick(long positionUs) {
		if (trackSelector.type != 0) {
			return representations.get(track);
		}
		if (formatEvaluator != null) {
			j[] formats = new j[representations.size()];
			for (int i = 0; i < formats.length; i++) {
				formats[i] = representations.get(i).c;
			}
			// The evaluator gets an empty queue here rather than the chunks already loaded.
			formatEvaluator.evaluate(Collections.<n>emptyList(), positionUs, formats, evaluation);
			for (h.a representation : representations) {
				if (representation.c == evaluation.c) {
					return representation;
				}
			}
		}
		return representations.get(0);
	}
}
