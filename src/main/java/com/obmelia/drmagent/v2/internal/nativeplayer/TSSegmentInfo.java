package com.obmelia.drmagent.v2.internal.nativeplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A loaded media segment. Its data is held by reference (as the native side held it) until the
 * proxy takes it; a reference of 0 means none.
 */
public final class TSSegmentInfo {

    private static final Map<Long, byte[]> DATA = new HashMap<Long, byte[]>();
    private static final AtomicLong NEXT = new AtomicLong(1);

    public long _dataReference;
    public int _segmentSize;
    public long _throughPut;

    /**
     * data was fetched in elapsedMs milliseconds.
     */
    public TSSegmentInfo(byte[] data, long elapsedMs) {
        _dataReference = NEXT.getAndIncrement();
        synchronized (DATA) {
            DATA.put(_dataReference, data);
        }
        _segmentSize = data.length;
        _throughPut = data.length * 8000L / Math.max(1, elapsedMs);
    }

    /**
     * Hands the data of a reference out once.
     */
    public static byte[] take(long reference) {
        synchronized (DATA) {
            return DATA.remove(reference);
        }
    }
}
