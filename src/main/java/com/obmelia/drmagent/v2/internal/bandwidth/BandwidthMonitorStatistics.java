package com.obmelia.drmagent.v2.internal.bandwidth;

/**
 * Totals of the bandwidth measured; pooled by BandwidthStatisticsPool.
 */
public final class BandwidthMonitorStatistics {

    public long totalBytes;
    public long totalDurationMs;
    public long lastBitsPerSecond;
}
