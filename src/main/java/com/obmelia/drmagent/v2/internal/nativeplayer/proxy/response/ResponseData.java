package com.obmelia.drmagent.v2.internal.nativeplayer.proxy.response;

/**
 * A proxy handler's answer: the reference of the segment data (see TSSegmentInfo), its size and
 * the throughput it was fetched at.
 */
public final class ResponseData {

    public long dataReference;
    public int segmentSize;
    public long throughPut;
    public boolean handled;
}
