/*
 * Represents one segment of an HLS playlist. Parsing code fills in its number, tag, timing, bit
 * rate, byte range and DRM info through setters, and fetchData downloads its bytes on demand. The
 * download address and the cache key both come from resolveSegmentUrl, which climbs the parent
 * chain to the root playlist, so setParent must be called before fetchData, hasPreSignature or
 * evictFromCache. Fetched bytes are kept in data, so later calls skip both the cache and the
 * network. Callers always receive at most the first 20000 bytes.
 */
package com.obmelia.drmagent.v2.internal.subtitle;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.download.DownloadHelper;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;
import com.obmelia.drmagent.v2.internal.http.HttpRequests.HttpMethod;
import com.obmelia.drmagent.v2.internal.http.HttpRequests.HttpRequestSpec;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.DrmInfo;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;

import java.net.URL;
import java.util.Arrays;

/**
 * Orders segments by the string form of their URLs. The cast means that comparing with anything
 * other than a MediaSegment throws ClassCastException.
 */
public final class MediaSegment extends MediaSourceBase implements Comparable
{
    /**
     * The playlist this segment belongs to. Its only use is as the starting point of the walk to
     * the root playlist in resolveSegmentUrl.
     */
    private HlsPlaylist parentNode;
    
    private int mediaSegmentNumber;
    private String mediaSegmentTag;
    private String location;
    /**
     * Stays at -1 until setTotalDuration is called; startsAt below uses the same default.
     */
    private float totalDuration = -1;
    private float startsAt = -1;
    /**
     * Full downloaded bytes, null until fetchData succeeds. The field keeps the whole response,
     * while callers get truncated copies.
     */
    private byte[] data;
    private int bitRate;
    private String segmentUrlString;
    private long byteRangeStart;
    /**
     * A length of zero means the segment has no byte range, which is what hasByteRange reports.
     */
    private long byteRangeLength;
    private DrmInfo drmInfo;

    @Override
    public final int compareTo(Object another)
    {
        MediaSegment b = (MediaSegment) another;
        return url.toString().compareTo(b.url.toString());
    }

    public MediaSegment(URL url)
    {
        // Segments are created with cacheEnabled false, and fetchData copies that flag into each
        // request spec.
        super(url, false);
    }

    public final void setParent(HlsPlaylist parent)
    {
        parentNode = parent;
    }

    public final float getStartsAt()
    {
        return startsAt;
    }

    public final void setStartsAt(float startsAt)
    {
        this.startsAt = startsAt;
    }

    public final String getLocation()
    {
        return location;
    }

    public final void setLocation(final String location)
    {
        this.location = location;
    }
    
    public final int getMediaSegmentNumber()
    {
        return mediaSegmentNumber;
    }
    
    public final void setMediaSegmentNumber(final int mediaSegmentNumber)
    {
        this.mediaSegmentNumber = mediaSegmentNumber;
    }

    public final void setDrmInfo(DrmInfo drmInfo)
    {
        this.drmInfo = drmInfo;
    }

    public final DrmInfo getDrmInfo()
    {
        return drmInfo;
    }

    public final String getMediaSegmentTag()
    {
        return mediaSegmentTag;
    }
    
    public final void setMediaSegmentTag(final String mediaSegmentTag)
    {
        this.mediaSegmentTag = mediaSegmentTag;
    }

    public final URL getSegmentUrl()
    {
        return url;
    }

    public final float getTotalDuration()
    {
        return totalDuration;
    }

    public final void setTotalDuration(final float totalDuration)
    {
        this.totalDuration = totalDuration;
    }

    public final byte[] fetchData() throws Exception
    {
        DRMAgentRuntime.logInfo("MediaDescriptor", "Retrieving media segment data: " + 20000);

        // return if data is not null
        if (data != null)
        {
            // Already fetched: serve from memory, trimmed to 20000 bytes, without touching the
            // cache or the network.
            return truncateData(data, 20000);

        } // get the data

        // Root-relative address with the ?smallsegment suffix. It is used both as the cache key
        // and as the first argument of the request spec, while the segment's own URL goes in as
        // the third.
        final String exactSegmentUrl = resolveSegmentUrl(this);

        final byte[] cached;
        // A cache hit skips the HTTP request entirely. On a miss the GET is built with the 20000
        // limit and sent with the listener from the base class.
        if (CacheStore.contains(exactSegmentUrl))
        {
            cached = CacheStore.get(exactSegmentUrl).getData();
        }
        else
        {
            HttpRequestSpec requestSpec = new HttpRequestSpec(
                    exactSegmentUrl, HttpMethod.GET, url, 20000, true);

            requestSpec.cacheEnabled = cacheEnabled;

            cached = HttpRequests.execute(requestSpec, listener).data;
        }

        // Stores the whole response, so a later call returns from the early branch above.
        this.data = cached;

        DRMAgentRuntime.logInfo("MediaDescriptor", "Retrieved media segment data");

        return truncateData(data, 20000);
    }

    /**
     * Fetches the data on first use, then tests whether the first four stored bytes equal a fixed
     * set of values. The test runs on the full stored array, not on the 20000-byte copy.
     */
    public final boolean hasPreSignature() throws Exception
    {
        boolean ret = false;

        // data hasn't been fetched yet, so we need to fetch and then inspect the signature
        if (data == null)
        {
            fetchData();
        }

        if (data[0] == 80 && data[1] == 82 && data[2] == 69 && data[3] == 7)
        {
            ret = true;
        }

        return ret;
    }

    /**
     * Follows getParent links until one returns null, so segments in nested playlists resolve
     * against the top-level playlist's URL. The segment URL string with ?smallsegment appended is
     * resolved by DownloadHelper against that root URL.
     */
    static private String resolveSegmentUrl(MediaSegment mediaSegment)
    {

        HlsPlaylist hlsPlaylist = mediaSegment.parentNode;

        for (;;)
        {
            HlsPlaylist nextParent = hlsPlaylist.getParent();
            if( nextParent == null )
                break;

            hlsPlaylist = nextParent;
        }

        return DownloadHelper.resolve(hlsPlaylist.url, mediaSegment.url.toString() + "?smallsegment");
    }

    /**
     * Removes the entry stored under the same key that fetchData reads. The in-memory data field
     * is left as it is, so this instance still returns its held bytes, and the method returns true
     * in every case.
     */
    public final boolean evictFromCache()
    {
        CacheStore.evict(resolveSegmentUrl(this));
        return true;
    }

    public final void setBitRate(final int bitRate)
    {
        this.bitRate = bitRate;
    }

    public final int getBitRate()
    {
        return bitRate;
    }

    public final String getSegmentUrlString()
    {
        return segmentUrlString;
    }

    public final void setSegmentUrlString(final String segmentUrlString)
    {
        this.segmentUrlString = segmentUrlString;
    }

    public final void setByteRangeLength(final long byteRangeLength)
    {
        this.byteRangeLength = byteRangeLength;
    }

    public final long getByteRangeLength()
    {
        return byteRangeLength;
    }

    public final void setByteRangeStart(final long byteRangeStart)
    {
        this.byteRangeStart = byteRangeStart;
    }

    public final long getByteRangeStart()
    {
        return byteRangeStart;
    }

    public final boolean hasByteRange()
    {
        // Only the length is checked; the start value is not consulted.
        return (byteRangeLength != 0);
    }

    @Override
    public final String toString() {
        // Includes the full data array through Arrays.toString, so the string grows with the size
        // of the fetched segment.
        return "MediaSegment{" +
                "_byteRangeLen=" + byteRangeLength +
                ", mMediaSegmentNumber=" + mediaSegmentNumber +
                ", mMediaSegmentTag='" + mediaSegmentTag + '\'' +
                ", mMediaSegmentLocation='" + location + '\'' +
                ", mTotalDuration=" + totalDuration +
                ", mStartsAt=" + startsAt +
                ", mMediaSegmentData=" + Arrays.toString(data) +
                ", mBitRate=" + bitRate +
                ", _mediaSegmentURLStr='" + segmentUrlString + '\'' +
                ", _byteRangeStart=" + byteRangeStart +
                "} " + super.toString();
    }

    public final boolean isEncrypted()
    {
        // A null drmInfo counts as unencrypted.
        return drmInfo != null && drmInfo.isEncrypted();
    }

}
