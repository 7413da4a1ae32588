package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.DRMLogCallback;

/**
 * We will reuse objects of this type as they are very often created.
 * 
 * Pooling these object will reduce the pressure on the Garbage Collector.
 */
public final class DRMLogEntryPool extends ObjectPool {

    /** Singleton instance. */
    private static DRMLogEntryPool instance = null;

    /**
     * Constructor for the singleton instance.
     */
    protected DRMLogEntryPool() {
        // Unlike the other pools, this constructor is not private, so code in this package can
        // create instances besides the singleton.
        super("DRMLogEntryObjectPool");
    }

    /** Clear singleton instance. */
    static synchronized void clearInstance() {
        if (DRMLogEntryPool.instance != null) {
            DRMLogEntryPool.instance.shutdown();
            DRMLogEntryPool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     * 
     * @return singleton instance
     */
    static synchronized DRMLogEntryPool getInstance() {
        if (DRMLogEntryPool.instance == null) {
            DRMLogEntryPool.instance = new DRMLogEntryPool();
        }

        return DRMLogEntryPool.instance;
    }

    /**
     * There is no prepare step, so a reused log entry keeps the fields set by its previous user.
     */
    @Override
    protected final Object create(Object param) {
        return new DRMLogCallback.DRMLogEntry();
    }
}
