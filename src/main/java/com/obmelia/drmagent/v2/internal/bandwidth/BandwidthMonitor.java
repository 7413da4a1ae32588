package com.obmelia.drmagent.v2.internal.bandwidth;

/**
 * Bytes and time measured on a connection; pooled by BandwidthMonitorPool, which resets it for each use.
 */
public final class BandwidthMonitor {

    public long bytes;
    public long durationMs;

    public void reset() {
        bytes = 0;
        durationMs = 0;
    }
}
