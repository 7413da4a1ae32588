package com.obmelia.drmagent.v2.internal.cache;

/**
 * The kinds of cache information the store keeps. Stored by ordinal: keep the order.
 */
public enum CacheInfoType {
    CACHED_MEDIA_INFO
}
