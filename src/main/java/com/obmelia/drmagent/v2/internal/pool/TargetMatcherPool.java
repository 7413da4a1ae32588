package com.obmelia.drmagent.v2.internal.pool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * We will reuse objects of this type as they have the potential of being created and destroyed very often and therefore putting pressure on the Garbage Collector.
 * Pooling these objects will help save resources in the long run.
 */
public final class TargetMatcherPool extends ObjectPool {

    /**
     * Created lazily by getInstance and dropped by clearInstance. Both are synchronized on the
     * class.
     */
    private static TargetMatcherPool instance = null;

    /**
     * Matches paths ending in /ts/ followed by five slash-separated digit groups, such as
     * "a/ts/1/2/3/4/5". Any group may be empty.
     */
    public static final Pattern tsPathPattern = Pattern.compile(".*/ts/(\\d*)/(\\d*)/(\\d*)/(\\d*)/(\\d*)");

    /**
     * Creates the pool with a small inactive collection limit.
     */
    public TargetMatcherPool() {
        // The two-argument constructor caps idle matchers at 5 instead of 100.
        super("TargetMatcherObjectPool", (byte) 0);
    }

    /** Clear singleton instance. */
    static synchronized void clearInstance() {
        if (TargetMatcherPool.instance != null) {
            TargetMatcherPool.instance.shutdown();
            TargetMatcherPool.instance = null;
        }
    }

    /**
     * Obtain the singleton instance.
     * 
     * @return singleton instance
     */
    static synchronized TargetMatcherPool getInstance() {

        if (TargetMatcherPool.instance == null) {
            TargetMatcherPool.instance = new TargetMatcherPool();
        }

        return TargetMatcherPool.instance;
    }

    /**
     * url must be a String. A reused matcher is reset onto the new url, which drops any earlier
     * match state.
     */
    @Override
    protected final Object create(Object url) {
        return tsPathPattern.matcher((String) url);
    }

    @Override
    protected final void prepare(Object object, Object url) {
        ((Matcher)object).reset((String)url);
    }

}
