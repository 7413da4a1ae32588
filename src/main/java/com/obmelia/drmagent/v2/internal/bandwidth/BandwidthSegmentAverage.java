package com.obmelia.drmagent.v2.internal.bandwidth;

/**
 * The average throughput over the segments measured; pooled by BandwidthSegmentAveragePool.
 */
public final class BandwidthSegmentAverage {

    public int segments;
    public long averageBitsPerSecond;
}
