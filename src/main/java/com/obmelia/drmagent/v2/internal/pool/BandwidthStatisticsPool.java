package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitorStatistics;

/**
 * Pool implementation for bandwidth monitor statistics objects.
 */
public final class BandwidthStatisticsPool extends ObjectPool {

    /**
     * Created lazily by getInstance and dropped by clearInstance. Both are synchronized on the
     * class.
     */
    private static BandwidthStatisticsPool instance = null;

    /**
     * Private constructor that prevents clients from creating a new object directly. This is due to
     * the pool being a singleton.
     */
    private BandwidthStatisticsPool() {
        super("BandwidthMonitorStatisticsObjectPool");
    }

    /**
     * Clear singleton instance.
     */
    static synchronized void clearInstance() {
        // The pool is shut down before it is dropped, so every pooled object is destroyed and a
        // later getInstance starts empty.
        if (BandwidthStatisticsPool.instance != null) {
            BandwidthStatisticsPool.instance.shutdown();
            BandwidthStatisticsPool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     * 
     * @return singleton instance
     */
    static synchronized BandwidthStatisticsPool getInstance() {

        if (BandwidthStatisticsPool.instance == null) {
            BandwidthStatisticsPool.instance = new BandwidthStatisticsPool();
        }

        return BandwidthStatisticsPool.instance;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }

    /**
     * There is no prepare override, so a reused statistics object keeps whatever state its last
     * user left in it.
     */
    @Override
    protected final Object create(Object param) {
        return new BandwidthMonitorStatistics();
    }
}
