package com.obmelia.drmagent.v2;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides cache information about a specific {@link DRMContent}.
 *
 * This can, for example, be used to find out which videoQualityLevel, audio tracks and subtitle tracks are cached for that content.
 */
public class DRMCacheInfo
{
    /**
     * Not used by equals, hashCode or toString, so infos that differ only in contentId compare
     * equal.
     */
    private final String contentId;

    private URI uri;
    
    private DRMCacheState cacheState;

    private long durationCached;
    private long duration;
    /**
     * Never assigned in this class, so it stays null.
     */
    private Long cachedDataSize;
    private long lastWrite;
    private long lastRead;

    private DRMContent.VideoQualityLevel cachedVideoQualityLevel;

    private List<DRMContent.AudioTrack> cachedAudioTracks;

    private List<DRMContent.SubtitleTrack> cachedSubtitleTracks;

    /**
     * Construct {@link DRMCacheInfo} using given arguments.
     */
    public DRMCacheInfo( URI uri,
            String contentId,
            DRMCacheState cacheState,
            DRMContent.VideoQualityLevel cachedVideoQualityLevel,
            List<DRMContent.AudioTrack> cachedAudioTracks,
            List<DRMContent.SubtitleTrack> cachedSubtitleTracks,
            long duration,
            long durationCached,
            long lastAccessedMillis,
            long lastWriteMillis
                 )

    {
        this.contentId = contentId;
        this.cacheState = cacheState;
        this.durationCached = durationCached;
        // Argument order is duration, durationCached, last read, then last write, which differs
        // from the field order.
        this.lastRead = lastAccessedMillis;
        this.lastWrite = lastWriteMillis;
        this.uri = uri;
        this.cachedVideoQualityLevel = cachedVideoQualityLevel;
        // The lists are stored as given, and the getters return these same lists.
        this.cachedAudioTracks = cachedAudioTracks;
        this.cachedSubtitleTracks = cachedSubtitleTracks;
        this.duration = duration;
    }

    /**
     * Returns the duration cached at this point in time.
     *
     * @return the cached duration
     */
    public final long getDurationCached()
    {
        return durationCached;
    }

    /**
     * Returns the URI of the content.
     *
     * @return the content URI from the {@link DRMCacheInfo}
     */
    public final URI getUri()
    {
        return uri;
    }

    /**
     * Returns the cached video quality level for the content represented by the {@link DRMCacheInfo}
     *
     * @return the cached video QualityLevel
     */
    public final DRMContent.VideoQualityLevel getCachedVideoQualityLevel()
    {
        return cachedVideoQualityLevel;
    }

    /**
     * Returns a list of cached audio tracks.
     *
     * @return list of cached audio tracks
     */
    public final List<DRMContent.AudioTrack> getCachedAudioTracks()
    {
        return cachedAudioTracks;
    }

    /**
     * Returns a list of cached subtitle tracks.
     *
     * @return list of cached subtitle tracks
     */
    public final List<DRMContent.SubtitleTrack> getCachedSubtitleTracks()
    {
        return cachedSubtitleTracks;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof DRMCacheInfo ) )
        {
            return false;
        }

        DRMCacheInfo that = (DRMCacheInfo) o;

        if ( cachedDataSize != that.cachedDataSize )
        {
            return false;
        }
        if ( duration != that.duration )
        {
            return false;
        }
        if ( durationCached != that.durationCached )
        {
            return false;
        }
        if ( lastRead != that.lastRead )
        {
            return false;
        }
        if ( lastWrite != that.lastWrite )
        {
            return false;
        }
        if ( cachedAudioTracks != null ? !cachedAudioTracks.equals( that.cachedAudioTracks ) : that.cachedAudioTracks != null )
        {
            return false;
        }
        if ( cachedSubtitleTracks != null ? !cachedSubtitleTracks.equals( that.cachedSubtitleTracks ) : that.cachedSubtitleTracks != null )
        {
            return false;
        }
        if ( cachedVideoQualityLevel != null ? !cachedVideoQualityLevel.equals( that.cachedVideoQualityLevel ) : that.cachedVideoQualityLevel != null )
        {
            return false;
        }
        if ( cacheState != that.cacheState )
        {
            return false;
        }
        return !( uri != null ? !uri.equals( that.uri ) : that.uri != null );

    }

    @Override
    public int hashCode()
    {
        // cachedDataSize is never set, so treat null as 0
        long dataSize = cachedDataSize != null ? cachedDataSize : 0L;
        int result = uri != null ? uri.hashCode() : 0;
        result = 31 * result + ( cacheState != null ? cacheState.hashCode() : 0 );
        // Folds the long to an int by XOR of its two halves. For example, 5000 has zero high bits
        // and contributes 5000.
        result = 31 * result + (int) ( durationCached ^ ( durationCached >>> 32 ) );
        result = 31 * result + (int) ( duration ^ ( duration >>> 32 ) );
        result = 31 * result + (int) ( dataSize ^ ( dataSize >>> 32 ) );
        result = 31 * result + (int) ( lastWrite ^ ( lastWrite >>> 32 ) );
        result = 31 * result + (int) ( lastRead ^ ( lastRead >>> 32 ) );
        result = 31 * result + ( cachedVideoQualityLevel != null ? cachedVideoQualityLevel.hashCode() : 0 );
        result = 31 * result + ( cachedAudioTracks != null ? cachedAudioTracks.hashCode() : 0 );
        result = 31 * result + ( cachedSubtitleTracks != null ? cachedSubtitleTracks.hashCode() : 0 );
        return result;
    }

    @Override
    public String toString()
    {
        return "DRMCacheInfo{" +
                "mURI=" + uri +
                ", mDRMCacheState=" + cacheState +
                ", mDurationCached=" + durationCached +
                ", mDuration=" + duration +
                ", mCachedDataSize=" + cachedDataSize +
                ", mLastWrite=" + lastWrite +
                ", mLastRead=" + lastRead +
                ", mCachedVideoQualityLevel=" + cachedVideoQualityLevel +
                ", mCachedAudioTracks=" + cachedAudioTracks +
                ", mCachedSubtitleTracks=" + cachedSubtitleTracks +
                '}';
    }

    /**
     * Copies the track lists, so edits to the request do not change this info. A null track list
     * makes the ArrayList copy throw NullPointerException.
     */
    public final DRMContent.DownloadAndPlayRequest toDownloadAndPlayRequest()
	{
		// Create DownloadAndPlayRequest for *EXACT* same quality levels
    	DRMContent.DownloadAndPlayRequest downloadAndPlayRequest = new DRMContent.DownloadAndPlayRequest();
    	downloadAndPlayRequest.audioTracks = new ArrayList<DRMContent.AudioTrack>( cachedAudioTracks );
    	downloadAndPlayRequest.subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>( cachedSubtitleTracks );
    	// The same VideoQualityLevel object is shared, not copied.
    	downloadAndPlayRequest.videoQualityLevel = cachedVideoQualityLevel;
    	// The audio quality level is not part of the cached state, so the default level is used.
    	downloadAndPlayRequest.audioQualityLevel = DRMContent.defaultAudioQualityLevel;
		return downloadAndPlayRequest;
	}
}
