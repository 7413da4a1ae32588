/*
 * Holds a time span as start and end values and orders spans by end alone through compareEnds,
 * which compareTo reuses.
 */
package com.obmelia.drmagent.v2.subtitles;

public class Interval implements Comparable {

	private long start, end;

	public Interval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Both bounds count: a span of 5 to 9 contains 5, 9 and every value between them.
	 */
	public final boolean contains(long time) {
		return start <= time && time <= end;
	}

	public final boolean startsBefore(long time) {
		return start < time;
	}

	public final boolean endsAfter(long time) {
		return end > time;
	}

	/**
	 * Positive when the other interval ends later: ends 5 and 9 give 1.
	 */
	public final int compareEnds(Interval interval) {
		return interval.end > end ? 1 : (interval.end < end ? -1 : 0);
	}

	public final long getEnd() {
		return end;
	}

	public final long getStart() {
		return start;
	}

	/**
	 * Ignores start, so spans with equal ends compare as 0 while equals still tells them apart;
	 * this span ending at 9 against one ending at 5 gives -1, which puts later ends first in an
	 * ascending sort.
	 */
	@Override
	public int compareTo(Object o) {
		return compareEnds((Interval) o);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Interval)) {
			return false;
		}

		final Interval interval = (Interval) o;

		if (end != interval.end) {
			return false;
		}
		if (start != interval.start) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int result = (int) (start ^ (start >>> 32));
		result = 31 * result + (int) (end ^ (end >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "Interval{" +
				"end=" + end +
				", start=" + start +
				"} " + super.toString();
	}

	/**
	 * Both bounds are Long.MIN_VALUE, so the only time it contains is Long.MIN_VALUE.
	 */
	public static final Interval EMPTY = new Interval(Long.MIN_VALUE, Long.MIN_VALUE);
}
