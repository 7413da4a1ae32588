// Stand-in for the SDK's bundled player (a renamed ExoPlayer 1.x build that cannot be had):
// utilities.
package com.obmelia.android.exoplayer.i;

public final class y {
	private y() {
	}

	/**
	 * Index of the first value greater than key (or equal to it when inclusive); with stayInBounds
	 * the result is at most the last index.
	 */
	public static int a(long[] values, long key, boolean inclusive, boolean stayInBounds) {
		int index = 0;
		while (index < values.length && (values[index] < key || !inclusive && values[index] == key)) {
			index++;
		}
		return stayInBounds ? Math.min(values.length - 1, index) : index;
	}
}
