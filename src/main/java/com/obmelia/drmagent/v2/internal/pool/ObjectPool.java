package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All object pool implementations should inherit from this class.
 * 
 * T will represent the type of object that the pool will handle; should be replaced by Object where no type is known.
 * 
 */
public abstract class ObjectPool<T> {
    /**
     * Create a new instance of the pooled object.
     * This will be called whenever there is no free object available in the pool. 
     *
     * @param object initializer value or null
     *
     * @return new instance, pooled objects shall not be null
     */
    protected abstract T create(Object object);

    /**
     * Objects handed out and not yet released. Membership is checked by identity (==), not by
     * equals.
     */
    private List<T> active;
    /**
     * Released objects waiting for reuse. At most maxInactive are kept; extras are destroyed on
     * release.
     */
    private List<T> inactive;

    /** Guards the active and inactive collections. */
    private Lock lock = new ReentrantLock();

    private boolean closed = false;

    private final String name;

    /**
     * 100 for pools built with the name-only constructor, 5 for pools built with the two-argument
     * one.
     */
    private int maxInactive = 100;

    protected ObjectPool(String name) {
        this.name = name;

        // No guarantees on order when taking objects out of the pool, they might be re-used
        // in any order, hence the use of Lists instead of Queues/Stacks
        this.active = new LinkedList<>();
        this.inactive = new LinkedList<>();
    }

    /**
     * The byte argument only selects this overload and its value is ignored. Pools built this way
     * keep at most 5 idle objects.
     */
    protected ObjectPool(String name, byte dummy) {
        this.name = name;

        this.maxInactive = 5;

        // No guarantees on order when taking objects out of the pool, they might be re-used
        // in any order, hence the use of Lists instead of Queues/Stacks
        this.active = new LinkedList<>();
        this.inactive = new LinkedList<>();
    }

    /**
     * Prepare the object to be reused. This will be called for pooled objects
     * before they can be reused for another job.
     *
     * @param object object instance
     * @param param initializer value
     */
    protected void prepare(T object, Object param) {
    }

    /**
     * Check if the existing object can be reused by another job.
     * If this is not the case, the object will be destroyed and a new one will be created eventually.
     *
     * @param object instance
     * @param param initializer param
     *
     * @return true or false depending on whether or not a new instance should be created
     */
    protected boolean matches(T object, Object param) {
        return true;
    }

    /**
     * Release all resources held by the pooled object.
     *
     * @param object object instance
     */
    protected void destroy(Object object) {
    }

    /**
     * Returns a reused or new object suited to param. The caller holds it until handing it back to
     * release.
     */
    public final T obtain(Object param) {
        return (acquireInternal(param));
    }

    private T acquireInternal(Object param) {
        this.lock.lock();

        Iterator<T> inactiveI = this.inactive.iterator();

        try {
            if (this.closed) {
                throw new DRMAgentException("Object pool is shutdown", DRMError.INVALID_STATE);
            }

            // Take the first inactive object that fits the current job (for instance, whose capacity is large enough).
            // Objects that cannot be reused are destroyed and the next inactive object is tried.
            // If nothing available then we create a new one (see below).
            T rc = null;
            while (inactiveI.hasNext()) {
                T object = inactiveI.next();

                // Every inspected object leaves the idle list, whether it is reused or destroyed,
                // so a rejected object is never tried again.
                inactiveI.remove();

                if (this.matches(object, param)) {
                    rc = object;

                    // Only reused objects are prepared; objects from create are taken as ready.
                    this.prepare(object, param);

                    break;
                } else {
                    // Release resources owned by the object before discarding it
                    this.destroy(object);
                }
            }

            // No instance in pool or none that will work with the provided parameters, create a new one
            if (rc == null) {
                // create must not return null. The new object is tracked in active just like a
                // reused one.
                rc = this.create(param);
            }

            this.active.add(rc);

            return (rc);
        } finally {
            this.lock.unlock();
        }
    }

    public final Object obtain() {
        return (acquireInternal(null));
    }

    /**
     * Objects are released one at a time. If one release throws, the objects before it stay
     * released and the rest stay active.
     */
    public final void releaseAll(List<T> objects) {
        for (T object : objects) {
            this.release(object);
        }
    }

    /**
     * Return the given object to the pool, so that it can be reused.
     *
     * @param object object to return to the pool
     */
    public final void release(Object object) {
        // null is rejected before the lock is taken.
        DRMAgentRuntime.checkNotNull("object", object);

        this.lock.lock();

        try {
            // Are we shutdown?
            if (this.closed) {
                throw new DRMAgentException("Object pool is shutdown", DRMError.INVALID_STATE);
            }

            // Remove it from the active collection
            boolean removed = false;

            // The whole list is scanned so a duplicate entry is reported instead of only the first
            // one being removed.
            Iterator<T> iterator = this.active.iterator();
            while (iterator.hasNext()) {
                T element = iterator.next();
                if (element == object) {
                    if (!removed) {
                        // It shouldn't be there more than once for a release to succeed
                        iterator.remove();

                        removed = true;
                    } else {
                        throw new DRMAgentException("Object to be released found twice in the active collection", DRMError.INVALID_STATE);
                    }
                }
            }

            // Releasing an object that this pool did not hand out, or releasing one twice, throws
            // INVALID_STATE and leaves both lists unchanged.
            if (!removed) {
                throw new DRMAgentException("Object to be released does not exist in the active collection", DRMError.INVALID_STATE);
            }
            
            // Also, we make sure it is not already present in the inactive collection
            // If it is then we have a problem!
            iterator = this.inactive.iterator();
            // An object must never sit in the idle list twice, or two later obtain calls would
            // hand out the same instance.
            while (iterator.hasNext()) {
                T element = iterator.next();
                if (element == object) {
                    throw new DRMAgentException("Object to be released already exists in the inactive collection", DRMError.INVALID_STATE);
                }
            }

            // Only return the object if we can't exceed the limit of the inactive collection
            if (this.inactive.size() < this.maxInactive) {
                // Return to the pool
                this.inactive.add((T) object);
            } else {
                // Inactive collection is full, completely destroy the object
                this.destroy(object);
            }
        } finally {
            this.lock.unlock();
        }
    }

    /** Clear and shut down the pool. */
    final void shutdown() {
        // Objects still held by callers are destroyed as well. Releasing one of them afterwards
        // throws, because the pool stays shut down.
        if (!this.active.isEmpty()) {
            DRMAgentRuntime.log(this.name, "Cleaning out pool and we have active instances hanging around!");
        }

        this.lock.lock();

        try {
            if (this.closed) {
                DRMAgentRuntime.log(this.name, "Already shutdown, will return");
            } else {
                this.closed = true;

                // Release all resources and wipe out data
                for (T item : this.active) {
                    this.destroy(item);
                }

                this.active.clear();

                for (T item : this.inactive) {
                    this.destroy(item);
                }

                this.inactive.clear();
            }
        } finally {
            this.lock.unlock();
        }
    }

    public static BandwidthMonitorPool getBandwidthMonitorPool() {
        return BandwidthMonitorPool.getInstance();
    }

    public static BandwidthSegmentAveragePool getBandwidthStatisticsPool() {
        return BandwidthSegmentAveragePool.getInstance();
    }

    public static ByteBufferPool getByteBufferPool() {
        return ByteBufferPool.getInstance();
    }

    public static DRMLogEntryPool getDRMLogEntryPool() {
        return DRMLogEntryPool.getInstance();
    }

    public static ByteArrayPool getByteArrayPool() {
        return ByteArrayPool.getInstance();
    }

    public static TargetMatcherPool getTargetMatcherPool() {
        return TargetMatcherPool.getInstance();
    }
    
    /**
     * In debug mode, dumping first creates any pool that does not exist yet. Each pool is then
     * shut down and dropped, so the next getter returns a fresh, empty pool.
     */
    public static void releaseAllPools() {
    	if(DRMAgentRuntime.isDebugEnabled()) {
    		getBandwidthMonitorPool().dumpStatistics();
    		BandwidthStatisticsPool.getInstance().dumpStatistics();
    		getBandwidthStatisticsPool().dumpStatistics();
    		getByteBufferPool().dumpStatistics();
    		getByteArrayPool().dumpStatistics();
    		getDRMLogEntryPool().dumpStatistics();
    		getTargetMatcherPool().dumpStatistics();    		
    	}
    	
        BandwidthMonitorPool.clearInstance();
        BandwidthStatisticsPool.clearInstance();
        BandwidthSegmentAveragePool.clearInstance();
    	
    	ByteBufferPool.clearInstance();
    	
    	ByteArrayPool.clearInstance();
    	TargetMatcherPool.clearInstance();
    	DRMLogEntryPool.clearInstance();
    }

    /** Build the statistics lines about the pool; they are not written out. */
    final void dumpStatistics() {
        new StringBuilder("Dumping object pool statistics for ").append(this.getClass().getName());
        new StringBuilder("  Active:    ").append(this.active.size());
        new StringBuilder("  In-Active: ").append(this.inactive.size());
    }
}
