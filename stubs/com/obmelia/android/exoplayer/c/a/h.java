// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// a DASH representation: its format, initialization URI and segment index.
package com.obmelia.android.exoplayer.c.a;

import android.net.Uri;

import com.obmelia.android.exoplayer.b.j;

import java.util.List;

public abstract class h {
	public final j c;

	protected h(j format) {
		this.c = format;
	}

	public abstract g c();

	public abstract com.obmelia.android.exoplayer.c.b e();

	/** A representation in one file. */
	public static final class b extends h {
		public final Uri e;

		public b(j format, Uri uri) {
			super(format);
			this.e = uri;
		}

		@Override
		public g c() {
			return new g(e.toString(), 0, -1);
		}

		@Override
		public com.obmelia.android.exoplayer.c.b e() {
			return null;
		}
	}

	/** A representation in numbered segments: its initialization and, as its own segment index, each segment's start, duration (us) and URI. */
	public static final class a extends h implements com.obmelia.android.exoplayer.c.b {
		private final g initialization;
		private final int first;
		private final List<long[]> times;
		private final List<g> segments;

		public a(j format, g initialization, int firstSegment, List<long[]> times, List<g> segments) {
			super(format);
			this.initialization = initialization;
			this.first = firstSegment;
			this.times = times;
			this.segments = segments;
		}

		@Override
		public g c() {
			return initialization;
		}

		@Override
		public com.obmelia.android.exoplayer.c.b e() {
			return this;
		}

		@Override
		public int a() {
			return first;
		}

		/** The last segment that starts at or before the time. */
		@Override
		public int a(long timeUs) {
			int index = 0;
			while (index + 1 < times.size() && times.get(index + 1)[0] <= timeUs) {
				index++;
			}
			return first + index;
		}

		@Override
		public long a(int segmentNum, long periodDurationUs) {
			return times.get(segmentNum - first)[1];
		}

		@Override
		public g b(int segmentNum) {
			return segments.get(segmentNum - first);
		}

		public long d(int segmentNum) {
			return times.get(segmentNum - first)[0];
		}

		public int count() {
			return segments.size();
		}
	}
}
