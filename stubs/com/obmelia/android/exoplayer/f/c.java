// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// the HLS chunk source. It loads the media playlists through its data source (#EXTINF durations and
// segment URIs) and gives one chunk per segment. Type 1 plays the variants, switching to the highest
// bit rate the bandwidth estimate allows; type 0 plays the audio renditions (one track each), or the
// variants when the audio is muxed.
package com.obmelia.android.exoplayer.f;

import android.net.Uri;

import com.obmelia.android.exoplayer.b.g;
import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.h.d;
import com.obmelia.android.exoplayer.h.f;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class c implements g {
	private final int type;
	private final f dataSource;
	private final d bandwidthMeter;
	private final int adaptiveMode;
	private final Map<String, List<long[]>> times = new HashMap<>();
	private final Map<String, List<String>> uris = new HashMap<>();
	private List<p> variants;
	private final List<p> renditions;
	private int track;

	public c(l group, int type, boolean primary, f dataSource, h playlist, k selector, d bandwidthMeter,
			n extractors, int adaptiveMode, long minBufferUs, long maxBufferUs) {
		this.type = type;
		this.dataSource = dataSource;
		this.bandwidthMeter = bandwidthMeter;
		this.adaptiveMode = adaptiveMode;
		if (playlist instanceof e) {
			variants = ((e) playlist).a;
			renditions = ((e) playlist).b != null ? ((e) playlist).b : Collections.<p>emptyList();
		} else {
			variants = Collections.singletonList(new p(playlist.h, null));
			renditions = Collections.emptyList();
		}
	}

	/** Called by the track selector with the variants allowed. */
	public void selectVariants(List<p> selected) {
		if (!selected.isEmpty()) {
			variants = selected;
		}
	}

	@Override
	public void prepare() throws IOException {
		load(pick(0).a);
	}

	@Override
	public int getTrackCount() {
		return type == 0 && !renditions.isEmpty() ? renditions.size() : 1;
	}

	@Override
	public j getFormat(int track) {
		return type == 0 && !renditions.isEmpty() ? renditions.get(track).b : variants.get(0).b;
	}

	@Override
	public void enable(int track) {
		this.track = track;
	}

	@Override
	public void disable() {
	}

	@Override
	public long getDurationUs() {
		try {
			List<long[]> segments = load(pick(0).a);
			return segments.isEmpty() ? 0 : segments.get(segments.size() - 1)[1];
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public int getChunkIndex(long positionUs) {
		try {
			List<long[]> segments = load(pick(0).a);
			for (int i = 0; i < segments.size(); i++) {
				if (positionUs < segments.get(i)[1]) return i;
			}
			return segments.size();
		} catch (IOException e) {
			return 0;
		}
	}

	@Override
	public com.obmelia.android.exoplayer.b.n getChunk(int index, long positionUs) throws IOException {
		p variant = pick(bandwidthMeter != null ? bandwidthMeter.a() : -1);
		List<long[]> segments = load(variant.a);
		if (index >= segments.size()) {
			return null;
		}
		Uri uri = Uri.parse(uris.get(variant.a).get(index));
		return new com.obmelia.android.exoplayer.b.n(dataSource, new com.obmelia.android.exoplayer.h.h(uri), variant.b,
				segments.get(index)[0], segments.get(index)[1]);
	}

	/** The rendition of the enabled track, or the variant the estimate (bits per second) allows. */
	private p pick(long estimate) {
		if (type == 0 && !renditions.isEmpty()) {
			return renditions.get(Math.min(track, renditions.size() - 1));
		}
		p chosen = variants.get(0);
		if (estimate > 0 && type == 1 && adaptiveMode != 3) {
			for (p variant : variants) {
				int bitrate = variant.b != null ? variant.b.c_3 : 0;
				if (bitrate <= estimate * 3 / 4 && (chosen.b == null || bitrate > chosen.b.c_3 || chosen.b.c_3 > estimate * 3 / 4)) {
					chosen = variant;
				}
			}
		}
		return chosen;
	}

	/** Segment start and end times of a media playlist, loaded once. */
	private synchronized List<long[]> load(String url) throws IOException {
		List<long[]> segments = times.get(url);
		if (segments != null) {
			return segments;
		}
		dataSource.open(new com.obmelia.android.exoplayer.h.h(Uri.parse(url)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			for (int read; (read = dataSource.read(buffer, 0, buffer.length)) != -1; ) {
				out.write(buffer, 0, read);
			}
		} finally {
			dataSource.close();
		}
		segments = new ArrayList<>();
		List<String> segmentUris = new ArrayList<>();
		long timeUs = 0, durationUs = 0;
		for (String line : out.toString("UTF-8").split("\\r?\\n")) {
			line = line.trim();
			if (line.startsWith("#EXTINF:")) {
				String value = line.substring(8);
				int comma = value.indexOf(',');
				durationUs = (long) (Double.parseDouble(comma < 0 ? value : value.substring(0, comma)) * 1000000);
			} else if (!line.isEmpty() && !line.startsWith("#")) {
				segments.add(new long[] {timeUs, timeUs + durationUs});
				segmentUris.add(URI.create(url).resolve(line).toString());
				timeUs += durationUs;
			}
		}
		times.put(url, segments);
		uris.put(url, segmentUris);
		return segments;
	}
}
