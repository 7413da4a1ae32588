package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMCacheStatus;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.cache.CacheIndex;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.download.hls.HlsDownloadHelper;
import com.obmelia.drmagent.v2.internal.download.hls.HlsRequest;
import com.obmelia.drmagent.v2.internal.download.manifest.ManifestDataSource;
import com.obmelia.drmagent.v2.internal.download.manifest.ManifestRequest;
import com.obmelia.drmagent.v2.internal.download.piff.PiffDownloadHelper;
import com.obmelia.drmagent.v2.internal.download.piff.PiffRequest;
import com.obmelia.drmagent.v2.internal.download.smooth.SmoothStreamingDownloadHelper;
import com.obmelia.drmagent.v2.internal.download.smooth.SmoothStreamingRequest;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothChunkUtils;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Exchanger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manager implementation providing access to download and playback capabilities for content that requires DRM management.
 */
public final class DownloadManagerImpl implements DownloadManager {
    /**
     * Null until the first prepareDownload creates it under the lock. Entries are keyed by the
     * UUID that prepareDownload returns, and they stay here from preparation until cancel, error
     * or stop, whether or not they were started.
     */
    private Map<UUID, ActiveDownload> activeDownloads;
    private boolean isShutdown = false;
    /**
     * Guards activeDownloads and the shutdown transition. It must stay reentrant because shutdown
     * holds it while calling cancelPending, which locks again.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Every download started through download() reports its events to these listeners. shutdown
     * clears them.
     */
    private Set<DownloadEventListener> globalListeners = new CopyOnWriteArraySet<DownloadEventListener>();

    /**
     * Opens the content on a worker thread and blocks the caller until that thread reports success
     * or failure through the exchanger. Failures come back as DRMAgentException, and the content's
     * listener is replaced whether or not the open succeeds.
     */
    @Override
    public UUID download(final DRMContent content) {
        // check that the given drmContent is actually valid for use here
        checkDownloadable(content);

        // verify that we still have not been shutdown
        checkNotShutdown();

        // make sure we are not trying to activate the download for content being currently actively downloaded
        switch (content.getDRMContentState()) {
            // Only these two states are rejected. Every other state falls through and the download
            // is attempted.
            case DOWNLOADING:
            case OPEN_AND_DOWNLOADING:
                throw new DRMAgentException(
                        "Content located at " + content.getOriginalContentURI() + " is already being actively downloaded, make sure you cancel the download first",
                        DRMError.INVALID_STATE);
        }

        // grab any previous downloadProgressListener that was set in place
        final DownloadEventListener previousListener = content.getDownloadEventListener();

        // wrap the listener so that events reach the previous listener and all global listeners
        DownloadEventListener newDL = new DownloadEventListener() {
            // The previous listener hears first, then the global listeners, and only then is the
            // entry removed. A listener that queries this manager during the callback still sees
            // the download as active.
            @Override
            public void error(DRMContent drmContent, DRMError error) {
                DRMAgentRuntime.logDebug("DownloadManager", "Error signaled, will propagate: "
                        + previousListener + " : " + error);

                // propagate to the previous listener
                if (previousListener != null) {
                    previousListener.error(drmContent, error);
                }

                // propagate to the global listeners
                for (DownloadEventListener listener : globalListeners) {
                    listener.error(drmContent, error);
                }

                // Removal uses the content's download-and-play identifier. An identifier that is
                // not a key here makes this a no-op.
                lock.lock();
                try {
                    activeDownloads.remove(drmContent.getDownloadAndPlayIdentifier());
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void started(DRMContent drmContent, int AStreamIndex, int AFirstRepIndex, int ASecondRepIndex) {
                DRMAgentRuntime.logDebug("DownloadManager", "Download start signaled, will propagate: "
                        + previousListener);

                // propagate to the previous listener
                if (previousListener != null) {
                    previousListener.started(drmContent, AStreamIndex, AFirstRepIndex, ASecondRepIndex);
                }

                // propagate to the global listeners
                for (DownloadEventListener listener : globalListeners) {
                    listener.started(drmContent, AStreamIndex, AFirstRepIndex, ASecondRepIndex);
                }
            }

            @Override
            public void segmentDownloaded(DRMContent drmContent, int asegment, int vsegment, int segindex, int segtotal) {

                DRMAgentRuntime.logDebug("DownloadManager", "Segment downloaded signaled, will propagate: "
                        + previousListener);

                // propagate to the previous listener
                if (previousListener != null) {
                    previousListener.segmentDownloaded(drmContent, asegment, vsegment, segindex, segtotal);
                }

                // propagate to the global listeners
                for (DownloadEventListener listener : globalListeners) {
                    listener.segmentDownloaded(drmContent, asegment, vsegment, segindex, segtotal);
                }
            }

            // Completion notifies listeners but leaves the active entry in place. Only error and
            // stopped remove it.
            @Override
            public void complete(DRMContent drmContent, int totalaudio, int totalvideo) {

                DRMAgentRuntime.logDebug("DownloadManager", "Download complete signaled, will propagate: "
                        + previousListener);

                // propagate to the previous listener
                if (previousListener != null) {
                    previousListener.complete(drmContent, totalaudio, totalvideo);
                }

                // propagate to the global listeners
                for (DownloadEventListener listener : globalListeners) {
                    listener.complete(drmContent, totalaudio, totalvideo);
                }
            }

            @Override
            public void stopped(DRMContent drmContent, int AStreamIndex, int AFirstRepIndex, int ASecondRepIndex) {

                DRMAgentRuntime.logDebug("DownloadManager", "Download stopped signaled, will propagate: "
                        + previousListener);

                // propagate to the previous listener
                if (previousListener != null) {
                    previousListener.stopped(drmContent, AStreamIndex, AFirstRepIndex, ASecondRepIndex);
                }

                // propagate to the global listeners
                for (DownloadEventListener listener : globalListeners) {
                    listener.stopped(drmContent, AStreamIndex, AFirstRepIndex, ASecondRepIndex);
                }

                // make sure to cleanup
                lock.lock();
                try {
                    activeDownloads.remove(drmContent.getDownloadAndPlayIdentifier());
                } finally {
                    lock.unlock();
                }
            }
        };

        // register this new downloadProgressListener with the processing and pass it down the line
        content.setDownloadEventListener(newDL);

        // open the content on a separate thread and wait for the outcome
        final Exchanger<Exception> exceptionExchanger = new Exchanger<Exception>();

        // The worker must reach the exchange on every path, success or failure, or the caller
        // waiting on the exchanger blocks indefinitely.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DRMAgentRuntime.logDebug("DownloadManager", "Initiating download of content: "
                        + content.getOriginalContentURI());

                Exception error = null;
                try {
                    // open the drmContent for download
                    ((DRMContentImpl) content).prepareContent();

                    DRMAgentRuntime.logDebug("DownloadManager", "Download of content initiated: "
                            + content.getOriginalContentURI());
                } catch (Exception exception) {
                    // The content is released before the error is handed back, so the caller
                    // receives an already released content together with the exception.
                    error = exception;
                    DRMAgentRuntime.logException("DownloadManager", "Error occurred while initiating opening of content for download: "
                            + exception.getMessage(), exception);

                    // release resources that were opened
                    content.release();
                }

                try {
                    // Null signals success to the waiting caller.
                    exceptionExchanger.exchange(error);
                } catch (InterruptedException e) {
                    DRMAgentRuntime.logError("DownloadManager", "Error while exchanging");
                }
            }
        }).start();

        {
            // await opening of content completion or receiving error
            try {
                // The caller offers null and receives the worker's error, or null when
                // prepareContent succeeded.
                Exception error = exceptionExchanger.exchange(null);

                if (error != null) {
                    // Existing DRMAgentExceptions keep their own error code. Any other exception
                    // is wrapped as UNEXPECTED_CONTENT_ERROR with the original as cause.
                    if (error instanceof DRMAgentException) {
                        throw (DRMAgentException) error;
                    } else {
                        throw new DRMAgentException(error.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, error);
                    }
                }
            } catch (InterruptedException e) {
                DRMAgentRuntime.logError("DownloadManager", "Interrupted while waiting to exchange");
                throw new DRMAgentException("Interrupted while waiting to exchange", DRMError.INVALID_STATE);
            }
        }

        return content.getDownloadAndPlayIdentifier();
    }

    /**
     * Builds and registers a format-specific download helper under a fresh UUID without starting
     * it. startDownload must be called with the returned id.
     */
    public UUID prepareDownload(final DRMContent.DownloadAndPlayRequest downloadAndPlayRequest, final DRMContentImpl drmContent,
                                final NativeDownloadListener nativeDownloadNotificationListener) {

        DRMAgentRuntime.checkNotNull("downloadAndPlayRequest", downloadAndPlayRequest);
        DRMAgentRuntime.checkNotNull("nativeDownloadNotificationListener", nativeDownloadNotificationListener);
        DRMAgentRuntime.checkNotNull("drmContent", drmContent);
        checkDownloadable(drmContent);

        // verify that we still have not been shutdown
        checkNotShutdown();

        // make sure we are not trying to activate the download for content being currently actively downloaded
        if (isActivelyDownloading(drmContent.getOriginalContentURI())) {
            throw new DRMAgentException("Content located at " + drmContent.getOriginalContentURI()
                    + " is being actively downloaded, make sure you cancel the download first", DRMError.INVALID_STATE);
        }

        try {
            DownloadRequest request;

            // prepare the download request based on the content Type of this drmContent and the provide download & play request
            final DownloadHelper downloader;

            // build the format specific download request from the common properties
            DownloadRequest nativeReq = new DownloadRequest();

            // assign the common download-and-play properties
            nativeReq.videoQuality = downloadAndPlayRequest.videoQualityLevel;
            // The request holds the same list objects as downloadAndPlayRequest, so later changes
            // to those lists are visible through the request.
            nativeReq.audioTracks = downloadAndPlayRequest.audioTracks;
            nativeReq.subtitleTracks = downloadAndPlayRequest.subtitleTracks;

            // cache the source drmContent format
            final DRMContentFormat contentFormat = drmContent.getDRMContentFormat();

            switch (contentFormat) {
                case CFF:
                case PIFF:
                    // CFF and PIFF content share the same download handling
                    downloader = new PiffDownloadHelper();
                    request = new PiffRequest(nativeReq, drmContent.getMp4Manifest());
                    break;

                case SMOOTH_STREAMING:
                    downloader = new SmoothStreamingDownloadHelper();
                    SmoothManifest streamManifest = drmContent.getStreamManifest();
                    SmoothStreamingRequest smoothReq = new SmoothStreamingRequest(nativeReq, streamManifest);

                    // determine the number of segments to request at a time
                    final int segsToKeep;
                    // ExoPlayer always uses one segment. Other players read SEGMENTS_TO_BUFFER,
                    // and a null setting fails on unboxing and is reported as GENERAL_DRM_ERROR by
                    // the catch below.
                    if (DRMAgentRuntime.getPlayerType() == PlayerType.EXOPLAYER) {
                        segsToKeep = 1;
                    } else {
                        segsToKeep = (Integer) NativeSettings.get(NativeSettings.Playback.SEGMENTS_TO_BUFFER);
                    }

                    // download the highest quality stream when required, otherwise the lowest quality one
                    final boolean bestQuality = (streamManifest.isHighestQualityPreferred() || isHighest(downloadAndPlayRequest.videoQualityLevel, drmContent.getVideoQualityLevels()));
                    // The chunk count per request is derived from whichever stream was chosen
                    // here, so it follows the highest-quality stream only when that stream is
                    // preferred or requested.
                    final SmoothManifest.StreamElement apptouse = bestQuality ? streamManifest.getHighestQualityStream() : streamManifest.getLowestQualityStream();
                    smoothReq.chunksPerRequest = SmoothChunkUtils.calculateChunksPerRequest(apptouse, segsToKeep);
                    request = smoothReq;
                    break;

                case HTTP_LIVE_STREAMING:
                    downloader = new HlsDownloadHelper();
                    request = new HlsRequest(nativeReq, drmContent.getHlsPlaylist());
                    break;

                case MPEG_DASH:
                    downloader = new ManifestDataSource();
                    request = new ManifestRequest(nativeReq, drmContent.getExoManifest(), drmContent.getOriginalContentURI()
                            .toString());
                    break;

                // checkDownloadable has already rejected every other format, so reaching this
                // branch means the two switches have drifted apart.
                default:
                    throw new DRMAgentException("Unsupported DRM content format: " + contentFormat, DRMError.NOT_SUPPORTED);
            }

            // These settings are passed to the helper as objects and may be null. The next group
            // is unboxed, so a missing value there fails with GENERAL_DRM_ERROR.
            Integer connectTimeout = (Integer) NativeSettings.get(NativeSettings.Download.Options.CONNECT_TIMEOUT);
            Integer readTimeout = (Integer) NativeSettings.get(NativeSettings.Download.Options.READ_TIMEOUT);
            Integer retryCount = (Integer) NativeSettings.get(NativeSettings.Download.Options.RETRY_COUNT);
            Boolean followRedirects = (Boolean) NativeSettings.get(NativeSettings.Download.Options.FOLLOW_REDIRECTS);

            // instantiate the base
            DownloadHelperBase downloadHelperBase = new DownloadHelperBase(drmContent, downloader, request,
                    nativeDownloadNotificationListener, connectTimeout, readTimeout, retryCount, followRedirects);

            // set any defaults from the settings in the base helper
            Integer maxConcurrentSegments = (Integer) NativeSettings.get(NativeSettings.Download.Options.MAX_CONCURRENT_SEGMENTS);
            Boolean stopOnError = (Boolean) NativeSettings.get(NativeSettings.Download.Options.STOP_ON_ERROR);
            Integer retryDelay = (Integer) NativeSettings.get(NativeSettings.Download.Options.RETRY_DELAY);

            // set the defaults into the helper
            downloadHelperBase.setMaxConcurrentSegments(maxConcurrentSegments.intValue());
            downloadHelperBase.setStopOnError(stopOnError.booleanValue());
            downloadHelperBase.setRetryDelay(retryDelay.intValue());

            // set the downloader and unique identifier
            final UUID id = UUID.randomUUID();
            // started stays false until startDownload succeeds.
            ActiveDownload activeDownload = new ActiveDownload();
            activeDownload.downloader = downloadHelperBase;
            activeDownload.identifier = id;
            activeDownload.content = drmContent;

            // verify that we still have not been shutdown
            checkNotShutdown();

            // The check is repeated under the lock because shutdown sets the flag while holding
            // this lock. Without it, an entry could be added after cancelPending had emptied the
            // map. Inside this try, the IllegalStateException surfaces wrapped as
            // GENERAL_DRM_ERROR.
            lock.lock();

            try {
                // verify that we still have not been shutdown
                checkNotShutdown();

                // maintain the list of active downloads - adding the download indexed by the unique id to the list
                if (activeDownloads == null) {
                    activeDownloads = new HashMap<UUID, ActiveDownload>();
                }

                activeDownloads.put(id, activeDownload);

            } finally {
                lock.unlock();
            }

            // return the identifier of the pending download
            return id;

        } catch (DRMAgentException dae) {
            // Rethrown unchanged so codes such as NOT_SUPPORTED reach the caller. Everything else
            // becomes GENERAL_DRM_ERROR with the original as cause.
            throw dae;
        } catch (Exception e) {
            throw new DRMAgentException(e.getMessage(), DRMError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Starts a prepared download exactly once. The flag is set only after start() returns, so a
     * start that throws leaves the entry startable again.
     */
    public void startDownload(UUID uuid) {
        DRMAgentRuntime.checkNotNull("uuid", uuid);

        lock.lock();

        try {
            checkNotShutdown();

            // A missing map, an empty map and an unknown id all produce the same
            // IllegalArgumentException.
            if (activeDownloads == null || activeDownloads.isEmpty()) {
                throw new IllegalArgumentException("No prepared downloads found for " + uuid);
            }

            final ActiveDownload activeDownload = activeDownloads.get(uuid);
            if (activeDownload == null) {
                throw new IllegalArgumentException("No prepared downloads found for " + uuid);
            }

            if (activeDownload.started) {
                throw new IllegalArgumentException("Download already initiated for " + uuid);
            }

            // start the download
            activeDownload.downloader.start();
            activeDownload.started = true;
        } finally {
            lock.unlock();
        }
    }

    /**
     * An unknown id, including null, is silently ignored.
     */
    @Override
    public void setMaxBitrate(UUID uuid, long maxBitrate) {
        lock.lock();

        try {
            checkNotShutdown();

            if (activeDownloads != null && activeDownloads.containsKey(uuid)) {
                activeDownloads.get(uuid).downloader.setMaxBitrate(maxBitrate);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false for an id that is not registered. The entry is removed before its helper is
     * stopped. The content itself is not released here, unlike in cancelPending.
     */
    @Override
    public boolean cancelDownload(UUID uuid) {
        DRMAgentRuntime.checkNotNull("uuid", uuid);

        lock.lock();

        try {
            // Unknown ids are answered first: shutdown releases its contents, which cancel their
            // own (already removed) downloads here.
            if (activeDownloads == null || !activeDownloads.containsKey(uuid)) {
                return false;
            }

            checkNotShutdown();

            final ActiveDownload dl = activeDownloads.remove(uuid);
            // stop the download
            dl.downloader.stop();

            // release the download helper
            dl.downloader.release();

            // release the reference to the download helper
            dl.downloader = null;

            // release the reference to the DRMContent
            dl.content = null;

        } finally {
            lock.unlock();
        }
        return true;
    }

    /**
     * shutdown passes true because the shutdown flag is already set by the time it calls this
     * method. Returns the number of downloads cancelled, which is 0 when none were prepared.
     */
    private int cancelPending(final boolean allowAfterShutdown) {
        lock.lock();

        try {
            if (!allowAfterShutdown) {
                checkNotShutdown();
            }

            if (activeDownloads == null || activeDownloads.isEmpty()) {
                DRMAgentRuntime.logDebug(DownloadManager.class.getSimpleName(), "No downloads to cancel");
                return 0;
            }
            DRMAgentRuntime.logDebug(DownloadManager.class.getSimpleName(), "Cancelling all pending downloads");

            // The map is copied and cleared before any helper is stopped, so removals triggered
            // from listeners during stop find nothing and cannot modify the map under iteration.
            Map<UUID, ActiveDownload> oldList = new HashMap<UUID, ActiveDownload>(activeDownloads);
            activeDownloads.clear();

            int counter = 0;

            for (ActiveDownload dl : oldList.values()) {
                // stop the download
                dl.downloader.stop();

                // release the download helper
                dl.downloader.release();

                // release the DRMContent resources
                dl.content.release();

                // release the reference to the download helper
                dl.downloader = null;

                // release the reference to the DRMContent
                dl.content = null;

                counter++;

            }

            oldList.clear();

            return counter;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int cancelAllPendingDownloads() {
        checkNotShutdown();

        return cancelPending(false);
    }

    /**
     * Returns a new list, so changes to the returned list never affect the active downloads.
     * Before the first prepareDownload the result is an immutable empty list.
     */
    @Override
    public List<DRMContent> retrieveDownloadingDRMContent() {
        checkNotShutdown();

        lock.lock();

        try {
            checkNotShutdown();

            if (activeDownloads == null) {
                return Collections.emptyList();
            }


            List<DRMContent> list = new ArrayList<DRMContent>();
            for (ActiveDownload dl : activeDownloads.values()) {
                list.add(dl.content);
            }

            return list;
        } finally {
            lock.unlock();
        }
    }


    /**
     * Includes only index entries that still exist in the store and yield cache info. Any failure
     * after the first check, including shutdown, becomes INVALID_STATE.
     */
    @Override
    public List<DRMCacheInfo> retrieveDRMCacheInfo() {
        checkNotShutdown();
        try {
            checkNotShutdown();

            final CacheIndex aindex = CacheStore.getIndex();

            // get a hold and return a list consisting of all cached DRM information
            final List<DRMCacheInfo> result = new ArrayList<DRMCacheInfo>();

            if (aindex != null && aindex.entries != null) {
                // The loop iterates over a copy rather than over aindex.entries while the
                // CacheStore calls run.
                final List<String> list = new ArrayList<String>(aindex.entries);

                // iterate through all entries that are part of the cache
                for (String item : list) {
                    // only include entries present in the cache
                    if (CacheStore.exists(item)) {
                        // load the cache information for this entry
                        DRMCacheInfo info = CacheStore.getCacheInfo(item);
                        if (info != null) {
                            result.add(info);
                        }
                    }
                }
            }

            return result;
        } catch (Exception e) {
            DRMAgentRuntime.logException(DownloadManager.class.getSimpleName(), "Error loading cache index data: " + e.getMessage(), e);
            throw new DRMAgentException("Error loading cache index data: " + e.getMessage(), DRMError.INVALID_STATE, e);
        }
    }

    /**
     * A missing index reports zero bytes in zero entries. Entries listed in the index but absent
     * from the store are not counted.
     */
    @Override
    public DRMCacheStatus retrieveDRMCacheStatus() {
        checkNotShutdown();

        checkNotShutdown();

        final CacheIndex aindex = CacheStore.getIndex();

        // without a cache index nothing is cached
        if (aindex == null) {
            return new DRMCacheStatus(0, 0);
        }

        long total = 0;
        int counter = 0;

        for (String item : aindex.entries) {
            // only count entries present in the cache
            if (CacheStore.exists(item)) {
                total += CacheStore.getSize(item);
                counter++;
            }
        }

        return new DRMCacheStatus(total, counter);
    }

    @Override
    public DRMCacheState isCached(URI contentURI) {
        return getCacheState(contentURI);
    }


    /**
     * Some callers invoke this without holding the lock. The check made under the lock is the one
     * that orders against shutdown.
     */
    private void checkNotShutdown() {
        if (isShutdown) {
            throw new IllegalStateException(
                    "Download manager is shutdown which usually hints at DRMAgent also being released.  Please check for possible threading issues");
        }
    }

    /**
     * The cache key is derived from the URI's string form, so two equal URIs written differently
     * can map to different entries. Existing data is COMPLETE or PARTIAL according to its
     * metadata.
     */
    @Override
    public DRMCacheState getCacheState(URI aUri) {
        DRMAgentRuntime.checkNotNull("uri", aUri);

        checkNotShutdown();

        checkNotShutdown();

        String nativeLockId;

        // derive the cache identifier associated with this URI
        nativeLockId = CacheStore.toCacheKey(aUri.toString());

        if (!CacheStore.exists(nativeLockId)) {
            return DRMCacheState.NONE;
        }

        // check whether the cached content is complete
        return CacheStore.getMetadata(nativeLockId).isComplete() ? DRMCacheState.COMPLETE : DRMCacheState.PARTIAL;
    }

    @Override
    public DRMCacheInfo retrieveDRMCacheInfo(URI uri) {
        checkNotShutdown();

        // A COMPLETE or PARTIAL state can still end in RESOURCE_NOT_FOUND when no index entry's
        // cache info carries this URI.
        final DRMCacheState state = getCacheState(uri);
        switch (state) {
            case COMPLETE:
            case PARTIAL:
                return findCacheInfo(uri);

            default:
                throw new DRMAgentException("No cached content available", DRMError.RESOURCE_NOT_FOUND);
        }
    }

    @Override
    public DRMContent loadDRMContentForDownload(URI uri, DRMContentFormat contentFormat, DRMScheme second) {
        checkNotShutdown();

        DRMAgentRuntime.checkNotNull("uri", uri);
        final DRMCacheState state = getCacheState(uri);

        switch (state) {
            case COMPLETE:
            case PARTIAL:
                // retrieve the cache information that has been calculated on the content indicated on the URI
                final DRMCacheInfo cacheInfo = findCacheInfo(uri);

                // requested cached content is available so simply generate the DRMContent using the cached content location
                DRMContent content = DRMAgent.DRMAgentFactory.getInstance().getDRMContent(cacheInfo.getUri(), contentFormat, second);
                content.enableDownloadAndPlay(cacheInfo.toDownloadAndPlayRequest());

                // return the DRMContent
                return content;

            default:
                throw new DRMAgentException("No cached content available", DRMError.RESOURCE_NOT_FOUND);
        }
    }

    /**
     * Scans the index linearly and returns the first existing entry whose URI is equal. It throws
     * instead of returning null.
     */
    private static DRMCacheInfo findCacheInfo(URI uri) {
        final CacheIndex aindex = CacheStore.getIndex();
        List<String> list = new ArrayList<String>();

        if (aindex != null && aindex.entries != null) {
            list = new ArrayList<String>(aindex.entries);
            // iterate through all entries that are part of the cache
            for (String item : list) {
                // only consider entries present in the cache
                if (CacheStore.exists(item)) {
                    // load the cache information for this entry
                    DRMCacheInfo info = CacheStore.getCacheInfo(item);
                    if (info != null && info.getUri().equals(uri)) {
                        return info;
                    }
                }
            }
        }

        throw new DRMAgentException("No cached content available", DRMError.RESOURCE_NOT_FOUND);
    }

    /**
     * Refuses to delete data that a registered download uses, including prepared but unstarted
     * downloads. Returns true only when data existed and was deleted. After shutdown, the
     * active-download check throws IllegalStateException.
     */
    @Override
    public boolean clearCachedData(URI aUri) {
        DRMAgentRuntime.checkNotNull("uri", aUri);
        final String nativeLockId;

        // check for downloads active currently since a cache clear will require that downloads have stopped
        if (isActivelyDownloading(aUri)) {
            throw new DRMAgentException("Content located at " + aUri
                    + " is being actively downloaded, make sure you cancel the download for the URL first", DRMError.INVALID_STATE);
        }

        // derive the cache identifier so that we can look for any data stored for it
        nativeLockId = CacheStore.toCacheKey(aUri.toString());

        boolean success = false;

        if (CacheStore.exists(nativeLockId)) {
            // remove the cached data associated with this key
            CacheStore.delete(nativeLockId);
            success = true;
        }

        return success;
    }

    /**
     * The set ignores a listener that is already present and returns false, so each listener
     * receives each event once. These set operations are not taken under the lock.
     */
    @Override
    public boolean addGlobalDownloadEventListener(DownloadEventListener listener) {
        return globalListeners.add(listener);
    }

    @Override
    public boolean removeGlobalDownloadEventListener(DownloadEventListener listener) {
        return globalListeners.remove(listener);
    }

    /**
     * Matches on each entry's original content URI. Prepared but unstarted downloads count as
     * active.
     */
    private boolean isActivelyDownloading(URI aUri) {
        lock.lock();
        try {
            checkNotShutdown();

            if (activeDownloads != null) {
                for (ActiveDownload ad : activeDownloads.values()) {
                    if (aUri.equals(ad.content.getOriginalContentURI())) {
                        return true;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        return false;
    }

    private static boolean isHighest(DRMContent.VideoQualityLevel level, List<DRMContent.VideoQualityLevel> levels) {
        for (DRMContent.VideoQualityLevel other : levels) {
            if (other.bitRate > level.bitRate) return false;
        }
        return true;
    }

    /**
     * Checks that the content being passed can actually be defined as downloadable (i.e. right format and under the right
     * circumstances)
     *
     * @param drmContent
     *            the content that is being defined as downloadable
     * @throws DRMAgentException
     *             if the content being given is not actually valid to be defined as downloadable based on it's format and the
     *             state
     */
    private static void checkDownloadable(DRMContent drmContent) {
        DRMAgentRuntime.checkNotNull("drmContent", drmContent);

        // check that the given drmContent is actually being asked for download
        if (!drmContent.isDownloadAndPlay()) {
            throw new DRMAgentException("Only 'download & play' enabled content may be registered to complete download", DRMError.INVALID_STATE);
        }

        final DRMContentFormat contentFormat = drmContent.getDRMContentFormat();

        switch (contentFormat) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
            case CFF:
            case PIFF:
            case MPEG_DASH:
                break;

            default:
                throw new DRMAgentException(
                        "'Download & Play' is only supported for PIFF, CFF, HTTP_LIVE_STREAMING, SMOOTH_STREAMING and MPEG-DASH content formats",
                        DRMError.NOT_SUPPORTED);
        }
    }

    /**
     * Calling this more than once has no further effect. The flag is set before pending downloads
     * are cancelled, so callers blocked on the lock fail their shutdown check once they acquire
     * it. Global listeners are cleared last.
     */
    public void shutdown() {
        lock.lock();
        try {
            if (isShutdown) {
                return;
            }

            isShutdown = true;
            DRMAgentRuntime.logDebug("DownloadManager", "Shutting down download manager: "
                    + (activeDownloads != null ? activeDownloads.size() : 0) + " download(s) pending");
            cancelPending(true);
            DRMAgentRuntime.logDebug("DownloadManager", "Shutdown completed");

            globalListeners.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * identifier equals the map key. downloader and content are set to null once the download is
     * cancelled.
     */
    private static final class ActiveDownload {
        UUID identifier;
        DownloadHelperBase downloader;
        DRMContent content;
        boolean started;
    }
}
