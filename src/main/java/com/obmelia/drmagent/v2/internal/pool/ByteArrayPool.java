package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

/**
 * This class will be responsible for managing the pool of arrays of byte. We will
 * reuse these objects as they have the potential of being created and destroyed
 * very often and therefore putting pressure on the Garbage Collector.
 * Pooling these objects will help save resources in the long run.
 */
public final class ByteArrayPool extends ObjectPool<byte[]> {
    /** This is the minimum size all arrays will have. */
    public static int minSize = 256 * 1000;

    /**
     * Created lazily by getInstance and dropped by clearInstance. Both are synchronized on the
     * class.
     */
    private static ByteArrayPool instance = null;

    /**
     * Private constructor that prevents clients from creating a new object directly.
     * This is due to the pool being a singleton.
     */
    private ByteArrayPool() {
        super("ByteArrayObjectPool");
    }

    /** Clear singleton instance. */
    static synchronized void clearInstance() {
        if (ByteArrayPool.instance != null) {
            ByteArrayPool.instance.shutdown();
            ByteArrayPool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     *
     * @return singleton instance
     */
    static synchronized ByteArrayPool getInstance() {
        if (ByteArrayPool.instance == null) {
            ByteArrayPool.instance = new ByteArrayPool();
        }

        return ByteArrayPool.instance;
    }

    @Override
    protected final byte[] create(Object param) {
        DRMAgentRuntime.checkNotNull("parameter", param);

        // param must be a non-null Integer. Arrays never fall below minSize: a request for 1000
        // gives a 256000-byte array, and a request for 300000 gives exactly 300000.
        return new byte[Math.max((Integer)param, minSize)];
    }

    @Override
    protected final boolean matches(byte[] array, Object param) {
        DRMAgentRuntime.checkNotNull("parameter", param);

        // Any idle array at least as long as the request is reused, so callers must rely on the
        // length they asked for, not on array.length.
        return (Integer)param <= array.length;
    }
}
