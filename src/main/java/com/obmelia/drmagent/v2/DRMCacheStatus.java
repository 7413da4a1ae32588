package com.obmelia.drmagent.v2;

/**
 * Provides information about the usage of the DRM cache.
 */
public class DRMCacheStatus
{
    /**
     * Both values are fixed at construction; there are no setters.
     */
    private long cachedDataSize;

    private int numberOfCachedEntries;

    /**
     * Constructs a DRM cache status using the given arguments
     *
     * @param cachedDataSize the size of the cached data
     * @param numberOfCachedEntries the number of cached entries
     */
    public DRMCacheStatus( long cachedDataSize, int numberOfCachedEntries )
    {
        this.cachedDataSize = cachedDataSize;
        this.numberOfCachedEntries = numberOfCachedEntries;
    }

    /**
     * Two statuses are equal when both the size and the entry count match.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof DRMCacheStatus ) )
        {
            return false;
        }

        DRMCacheStatus that = (DRMCacheStatus) o;

        if ( cachedDataSize != that.cachedDataSize )
        {
            return false;
        }
        return numberOfCachedEntries == that.numberOfCachedEntries;

    }

    /**
     * The entry count seeds the hash, then the size is folded in. With size 0 and 2 entries the
     * result is 62.
     */
    @Override
    public int hashCode()
    {
        int result = numberOfCachedEntries;
        result = 31 * result + (int) ( cachedDataSize ^ ( cachedDataSize >>> 32 ) );
        return result;
    }

    @Override
    public String toString()
    {
        return "DRMCacheStatus{" +
                "mCachedDataSize=" + cachedDataSize +
                ", mNumberOfCachedEntries=" + numberOfCachedEntries +
                '}';
    }
}
