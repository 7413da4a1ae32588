/*
 * Declares download and cache operations on contents, addressed either by the UUID that download
 * returns or by content URI. It also registers global listeners that are told of each content's
 * download progress, completion, stop and errors.
 */
package com.obmelia.drmagent.v2.download;

import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMCacheStatus;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Downloads contents into the cache and reports what the cache holds.
 */
public interface DownloadManager {
    /**
     * Notified of the progress of a content's download.
     */
    interface DownloadEventListener {
        /**
         * started and stopped carry the same three index parameters: the audio stream and the
         * first and second representation.
         */
        void started(DRMContent drmContent, int audioStreamIndex, int firstRepresentationIndex, int secondRepresentationIndex);

        /**
         * Each call passes the audio and video segment values together with segmentIndex and
         * segmentTotal.
         */
        void segmentDownloaded(DRMContent drmContent, int audioSegment, int videoSegment, int segmentIndex, int segmentTotal);

        void complete(DRMContent drmContent, int totalAudio, int totalVideo);

        void stopped(DRMContent drmContent, int audioStreamIndex, int firstRepresentationIndex, int secondRepresentationIndex);

        void error(DRMContent drmContent, DRMError error);
    }

    /**
     * The returned UUID is the kind of key setMaxBitrate and cancelDownload take.
     */
    UUID download(DRMContent content);

    void setMaxBitrate(UUID uuid, long maxBitrate);

    boolean cancelDownload(UUID uuid);

    int cancelAllPendingDownloads();

    List<DRMContent> retrieveDownloadingDRMContent();

    List<DRMCacheInfo> retrieveDRMCacheInfo();

    DRMCacheStatus retrieveDRMCacheStatus();

    /**
     * isCached and getCacheState take the same content URI and both answer with a DRMCacheState.
     */
    DRMCacheState isCached(URI contentURI);

    DRMCacheState getCacheState(URI contentURI);

    DRMCacheInfo retrieveDRMCacheInfo(URI contentURI);

    DRMContent loadDRMContentForDownload(URI contentURI, DRMContentFormat contentFormat, DRMScheme drmScheme);

    boolean clearCachedData(URI contentURI);

    boolean addGlobalDownloadEventListener(DownloadEventListener listener);

    boolean removeGlobalDownloadEventListener(DownloadEventListener listener);
}
