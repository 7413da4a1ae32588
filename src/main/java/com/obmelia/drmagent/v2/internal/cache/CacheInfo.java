/*
 * Serializes the common part of a cache record and hands the rest to a subtype. write puts the
 * type ordinal, the current VERSION and the created, accessed and expiry times before writeFields.
 * read takes the type and version and builds the matching subtype, which gets the stored version
 * in its constructor. It reads the times only for layouts from 5 on and leaves the rest to
 * readFields. Only CACHED_MEDIA_INFO is handled; any other type fails with a consistency error.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Information kept in the cache for one content: a header (type, layout version, times) followed by the fields of the
 * subtype.
 */
public abstract class CacheInfo {

    /**
     * The layout that writeFields writes.
     */
    static final int VERSION = 8;

    private final CacheInfoType type;
    /**
     * This is the layout version the record was read with, which can be older than VERSION; write
     * always writes VERSION instead.
     */
    private final int version;
    private long createdTime;
    private long accessedTime;
    private long expiryTime;

    /** The cache key of the content. */
    public String cacheName;

    public boolean cached;

    protected CacheInfo(CacheInfoType aType, int aVersion) {
        type = aType;
        version = aVersion;
    }

    protected final int getVersion() {
        return version;
    }

    public final long getCreatedTime() {
        return createdTime;
    }

    public final void setCreatedTime(long time) {
        createdTime = time;
    }

    public final long getAccessedTime() {
        return accessedTime;
    }

    public final void setAccessedTime(long time) {
        accessedTime = time;
    }

    public final long getExpiryTime() {
        return expiryTime;
    }

    public final void setExpiryTime(long time) {
        expiryTime = time;
    }

    protected abstract void readFields(DataInputStream s, com.obmelia.android.exoplayer.h.h result) throws IOException;

    protected abstract void writeFields(DataOutputStream s) throws IOException;

    public abstract boolean isNativeEnabled();

    public abstract boolean isCacheable();

    final void write(DataOutputStream s) throws IOException {
        s.writeInt(type.ordinal());
        // write always stores the current layout number, so writeFields must write that layout
        // whatever version was read.
        s.writeInt(VERSION);
        s.writeLong(createdTime);
        s.writeLong(accessedTime);
        s.writeLong(expiryTime);
        writeFields(s);
    }

    static CacheInfo read(DataInputStream s, String cacheName) throws IOException {
        // Types are stored as ordinals, so CacheInfoType's order fixes how stored records decode.
        CacheInfoType type = CacheInfoType.values()[s.readInt()];
        int version = s.readInt();
        CacheInfo result;
        switch (type) {
            case CACHED_MEDIA_INFO:
                result = new CachedMediaInfo(version);
                break;
            default:
                throw new DRMAgentException("Unhandled cache info type: " + type, DRMError.CACHE_CONSISTENCY_ERROR);
        }
        // The cache name is not part of the stream; it comes from the caller, which located the
        // record under that key.
        result.cacheName = cacheName;
        // Layouts before 5 keep their times inside the subtype's fields.
        if (version >= 5) {
            result.createdTime = s.readLong();
            result.accessedTime = s.readLong();
            result.expiryTime = s.readLong();
        }
        result.readFields(s, null);
        return result;
    }

    @Override
    public String toString() {
        return "CacheInfo{" +
                "mType=" + type +
                ", mVersion=" + version +
                ", mCacheName='" + cacheName + '\'' +
                ", mCreated=" + createdTime +
                ", mAccessed=" + accessedTime +
                ", mExpiry=" + expiryTime +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheInfo)) return false;

        CacheInfo that = (CacheInfo) o;

        // Equality uses the type, cache name and cached flag and ignores the times and version;
        // hashCode uses the same three fields, so the two stay consistent.
        return type == that.type && cached == that.cached
                && (cacheName != null ? cacheName.equals(that.cacheName) : that.cacheName == null);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (cacheName != null ? cacheName.hashCode() : 0);
        return 31 * result + (cached ? 1 : 0);
    }
}
