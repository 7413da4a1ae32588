package com.obmelia.drmagent.v2.internal.subtitle.hls;

import java.net.URL;

/**
 * A player's pending request for one media segment: where it is and which byte range.
 */
public final class SegmentRequest {

    public URL url;
    public long offset;
    public long length = -1;
    public int sequence;
}
