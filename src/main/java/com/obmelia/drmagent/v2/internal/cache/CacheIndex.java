package com.obmelia.drmagent.v2.internal.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache keys of the contents held in the store.
 */
public final class CacheIndex {
    public List<String> entries = new ArrayList<String>();
}
