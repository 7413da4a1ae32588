package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthMonitor;

/**
 * Pool implementation for bandwidth monitor objects.
 */
public final class BandwidthMonitorPool extends ObjectPool {

    /**
     * Created lazily by getInstance and dropped by clearInstance. Both are synchronized on the
     * class.
     */
    private static BandwidthMonitorPool instance = null;

    /**
     * Private constructor that prevents clients from creating a new object directly. This is due to
     * the pool being a singleton.
     */
    private BandwidthMonitorPool() {
        super("BandwidthMonitorObjectPool");
    }

    /**
     * Clear singleton instance.
     */
    static synchronized void clearInstance() {
        // The pool is shut down before it is dropped, so a later getInstance starts with a fresh,
        // empty pool.
        if (BandwidthMonitorPool.instance != null) {
            BandwidthMonitorPool.instance.shutdown();
            BandwidthMonitorPool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     * 
     * @return singleton instance
     */
    static synchronized BandwidthMonitorPool getInstance() {
        if (BandwidthMonitorPool.instance == null) {
            BandwidthMonitorPool.instance = new BandwidthMonitorPool();
        }

        return BandwidthMonitorPool.instance;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }

    @Override
    protected final Object create(Object param) {
        return new BandwidthMonitor();
    }

    /**
     * A reused monitor is reset before it is handed out again, so earlier measurements do not
     * carry over to the next user.
     */
    @Override
    protected final void prepare(Object object, Object param) {
        ((BandwidthMonitor) object).reset();
    }
}
