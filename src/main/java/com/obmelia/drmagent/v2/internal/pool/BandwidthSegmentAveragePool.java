package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.bandwidth.BandwidthSegmentAverage;

/**
 * We will reuse objects of this type as they have the potential of being created and destroyed very often
 * and therefore putting pressure on the Garbage Collector. Pooling these objects will help save
 * resources in the long run.
 * 
 */
public final class BandwidthSegmentAveragePool extends ObjectPool {

    /**
     * Created lazily by getInstance and dropped by clearInstance. Both are synchronized on the
     * class.
     */
    private static BandwidthSegmentAveragePool instance = null;

    /**
     * Private constructor that prevents clients from creating a new object directly. This is due to the pool being a
     * singleton.
     */
    private BandwidthSegmentAveragePool() {
        super("BandwidthSegmentAverageObjectPool");
    }

    /**
     * Clear singleton instance.
     */
    static synchronized void clearInstance() {
        // The pool is shut down before it is dropped, so a later getInstance returns a new pool
        // with no idle objects.
        if (BandwidthSegmentAveragePool.instance != null) {
            BandwidthSegmentAveragePool.instance.shutdown();
            BandwidthSegmentAveragePool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     * 
     * @return singleton instance
     */
    static synchronized BandwidthSegmentAveragePool getInstance() {
        if (BandwidthSegmentAveragePool.instance == null) {
            BandwidthSegmentAveragePool.instance = new BandwidthSegmentAveragePool();
        }

        return BandwidthSegmentAveragePool.instance;
    }

    /**
     * Cloning is refused so the singleton cannot be copied into a second pool.
     */
    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }

    /**
     * There is no prepare step, so a reused average keeps the contents set by its previous user.
     */
    @Override
    protected final Object create(Object param) {
        return new BandwidthSegmentAverage();
    }
}
