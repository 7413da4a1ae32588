package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;

import java.nio.ByteBuffer;

/**
 * We will reuse objects of this type as they have the potential of being created and destroyed very often and therefore putting pressure on the Garbage Collector.
 * Pooling these objects will help save resources in the long run.
 */
public final class ByteBufferPool extends ObjectPool {
    /**
     * The smallest capacity ever created, and the size assumed when no size is given.
     */
    public static int defaultSize = 1024 * 1000;

    private static ByteBufferPool instance = null; 

    /**
     * Private constructor that prevents clients from creating a new object directly. This is due to
     * the pool being a singleton.
     */
    private ByteBufferPool() {
        super("ByteBufferObjectPool");
    }

    /** Clear singleton instance. */
    static synchronized void clearInstance() {
        if (ByteBufferPool.instance != null) {
            ByteBufferPool.instance.shutdown();
            ByteBufferPool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     *
     * @return singleton instance
     */
    static synchronized ByteBufferPool getInstance() {
        if (ByteBufferPool.instance == null) {
            ByteBufferPool.instance = new ByteBufferPool();
        }

        return ByteBufferPool.instance;
    }

    @Override
    protected final ByteBuffer create(Object param) {
        // A null param means defaultSize. Otherwise the larger value wins: 4096 gives 1024000, and
        // 2000000 gives 2000000.
        return DRMAgentNativeBridge.createByteBuffer(param == null ? defaultSize : Math.max((Integer) param, defaultSize));
    }

    @Override
    public final void destroy(Object object) {
        // Buffers come from the native bridge, so they are released through it whenever the pool
        // discards them: on a mismatch, when the idle list is full, and on shutdown.
        DRMAgentNativeBridge.releaseByteBuffer((ByteBuffer) object);
    }

    @Override
    protected final void prepare(Object object, Object param) {
        ByteBuffer buffer = (ByteBuffer) object;

        int paramVal = param != null ? (Integer) param : defaultSize;
        // The limit is cut to the requested size so a larger reused buffer appears exactly as big
        // as asked. For example, 4096 on a 1024000-capacity buffer gives limit 4096 and position
        // 0.
        int newLimit = Math.min(buffer.capacity(), paramVal);
        buffer.limit(newLimit);

        buffer.position(0);
    }

    @Override
    public final boolean matches(Object object, Object param) {
        final ByteBuffer buffer = (ByteBuffer) object; 
        // A buffer is reused only if its capacity covers the request, or defaultSize when there is
        // no request.
        return buffer != null && buffer.capacity() >= (param != null ? (Integer) param : defaultSize);
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException("Clone is not allowed");
    }
}
