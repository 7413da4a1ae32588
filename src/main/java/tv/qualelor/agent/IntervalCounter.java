/*
 * Holds an interval in seconds and a count. getIntervalMillis scales seconds by 1000 (5 gives
 * 5000). reset zeroes both fields. areAllCountersZero returns true unless some counter is
 * non-zero, including when it is given no arguments.
 */
package tv.qualelor.agent;

public final class IntervalCounter {

    private long intervalSeconds;

    private int counter;

    public final long getIntervalMillis() {
        return intervalSeconds * 1000L;
    }

    public final void reset() {
        intervalSeconds = 0;
        counter = 0;
    }

    public static boolean areAllCountersZero(IntervalCounter... rates) {
        boolean isEmpty = true;
        if (rates.length != 0) {
            for (IntervalCounter r : rates) {
                if (r.counter != 0) {
                    isEmpty = false;
                    break;
                }
            }
        }
        return isEmpty;
    }
}
