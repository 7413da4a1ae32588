/*
 * Drives one download on its own worker thread. start() spawns the thread, which asks the helper
 * for the layout, saves it, groups the segments by video position and submits each group to a
 * fixed pool. The worker then waits on the futures in submission order, marking groups cached and
 * reporting progress, QoS fragments and errors through the listener, and ends with a success or a
 * partial-result report. stop() and release() may come from any thread: the stopped flag, the pool
 * shutdown and the worker interrupt together end the waits.
 */
package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Runs a download: the format's helper lays out the content in a CachedMediaInfo, then the segments (the video segment
 * with the audio and subtitle segments of the same position) are fetched, up to maxConcurrentSegments at a time, and
 * marked cached in the stored information in order. The fetchers make their HTTP requests with the runtime's
 * connection settings.
 */
public final class DownloadHelperBase {

    private static final String TAG = "DownloadHelperBase";

    /**
     * release() sets this to null while the worker may still run, so download() copies it to a
     * local before use.
     */
    private DRMContentImpl content;
    /**
     * Read once, at the start of download(); if release() has already cleared it, the null
     * dereference is caught there and, since stopped is set, no error is reported.
     */
    private DownloadHelper helper;
    private final DownloadRequest request;
    private final NativeDownloadListener listener;
    /**
     * Extra attempts per part after the first; null in the constructor gives 0, so each part is
     * fetched once.
     */
    private final int retryCount;

    /**
     * Read only when the pool is created, so a change during a running download has no effect.
     */
    private int maxConcurrentSegments = 1;
    private boolean stopOnError;
    /**
     * Milliseconds slept between attempts at a part; 0 retries at once.
     */
    private int retryDelay;
    private volatile long maxBitrate = Long.MAX_VALUE;
    private volatile boolean stopped;
    /**
     * Null until download() has prepared the layout.
     */
    private volatile Downloader.DownloadResult fetcher;
    private Thread worker;
    /**
     * Created under this object's lock, so stop() finds either no pool yet or the one to shut
     * down.
     */
    private ExecutorService pool;

    public DownloadHelperBase(DRMContentImpl content, DownloadHelper helper, DownloadRequest request, NativeDownloadListener listener,
                              Integer connectTimeout, Integer readTimeout, Integer retryCount, Boolean followRedirects) {
        this.content = content;
        this.helper = helper;
        this.request = request;
        this.listener = listener;
        this.retryCount = retryCount != null ? retryCount : 0;
    }

    public void setMaxConcurrentSegments(int maxConcurrentSegments) {
        // A count of 0 or less becomes 1, e.g. setMaxConcurrentSegments(-3) fetches one group at a
        // time.
        this.maxConcurrentSegments = Math.max(1, maxConcurrentSegments);
    }

    public void setStopOnError(boolean stopOnError) {
        this.stopOnError = stopOnError;
    }

    public void setRetryDelay(int retryDelay) {
        this.retryDelay = retryDelay;
    }

    /**
     * @param maxBitrate bits per second; 0 or less removes the limit
     */
    public void setMaxBitrate(long maxBitrate) {
        // For example, setMaxBitrate(0) stores Long.MAX_VALUE, which the fetcher takes as no
        // limit.
        this.maxBitrate = maxBitrate > 0 ? maxBitrate : Long.MAX_VALUE;
        // Both fields are volatile: the setter writes the limit and then reads the fetcher, while
        // the worker sets the fetcher and then reads the limit, so whichever runs second applies
        // the new value.
        Downloader.DownloadResult current = fetcher;
        if (current != null) {
            current.setRateLimit(this.maxBitrate);
        }
    }

    public synchronized void start() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, TAG);
        worker.start();
    }

    /**
     * Can run before start() or more than once. shutdownNow interrupts the pool threads, which
     * loadPart turns into INTERRUPTED errors once the fetcher or its sleep sees the interrupt.
     */
    public synchronized void stop() {
        stopped = true;
        if (pool != null) {
            pool.shutdownNow();
        }
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * The worker may still be finishing after this returns.
     */
    public synchronized void release() {
        stop();
        helper = null;
        content = null;
    }

    // NativeDownloadListener's methods reach DRMContentImpl's forwarder, whose bodies send onStopped as the
    // 'started' event, onStarted as 'segmentDownloaded', onProgress as 'complete' and onComplete as 'stopped'.
    private void download() {
        final CachedMediaInfo info;
        final List<List<CachedMediaInfo.Segment>> groups = new ArrayList<List<CachedMediaInfo.Segment>>();
        try {
            // Any exception here ends the download before any group is submitted.
            info = helper.prepareDownload(request);
            CacheStore.save(info);
            fetcher = helper.createDownloader(request);
            fetcher.setRateLimit(maxBitrate);
            List<CachedMediaInfo.Segment> video = info.getVideoTrack().getSegments();
            // Groups follow the video track. With 10 video segments and one audio track of 8,
            // groups 8 and 9 hold the video segment alone, and audio segments past the video count
            // belong to no group.
            for (int i = 0; i < video.size(); i++) {
                List<CachedMediaInfo.Segment> group = new ArrayList<CachedMediaInfo.Segment>();
                group.add(video.get(i));
                for (CachedMediaInfo.Track track : info.getAudioTracks().values()) {
                    if (track.getSegments().size() > i) group.add(track.getSegments().get(i));
                }
                for (CachedMediaInfo.Track track : info.getSubtitleTracks().values()) {
                    if (track.getSegments().size() > i) group.add(track.getSegments().get(i));
                }
                groups.add(group);
            }
        } catch (Exception e) {
            DRMAgentRuntime.logError(TAG, "Error preparing download: " + e.getMessage());
            // Errors are not reported after a stop, since the stop may have caused them. A
            // DRMAgentException keeps its own error, and anything else becomes
            // CACHE_CONTENT_RETRIEVAL_ERROR.
            if (!stopped) listener.onError(e instanceof DRMAgentException ? ((DRMAgentException) e).getDRMError() : DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
            return;
        }

        final int total = groups.size();
        final int audioTracks = info.getAudioTracks().size();
        // Sends the group count and the audio and subtitle track counts before anything is
        // fetched.
        listener.onStopped(total, audioTracks, info.getSubtitleTracks().size());

        // Because the stopped check and the pool creation share stop()'s lock, a stop during
        // preparation is seen here, and a later stop finds the pool to shut down.
        synchronized (this) {
            if (stopped) {
                listener.onComplete(info.getCachedSegmentCount(), total, 0);
                return;
            }
            pool = Executors.newFixedThreadPool(maxConcurrentSegments);
        }
        List<Future<QOSInfo.MediaFragment>> results = new ArrayList<Future<QOSInfo.MediaFragment>>();
        try {
            for (int i = 0; i < total; i++) {
                final List<CachedMediaInfo.Segment> group = groups.get(i);
                // Each group is one task, so its segments are fetched one after another on one
                // thread, with up to maxConcurrentSegments groups running at once.
                results.add(pool.submit(new Callable<QOSInfo.MediaFragment>() {
                    @Override
                    public QOSInfo.MediaFragment call() {
                        return loadGroup(group);
                    }
                }));
            }
        } catch (RejectedExecutionException e) {
            // the pool was shut down by stop(); only the tasks already submitted are waited for
        }
        // Segments are marked cached in order, up to the first one that failed: the stored information counts the
        // cached segments from the start.
        boolean failed = false;
        for (int i = 0; i < results.size(); i++) {
            try {
                // Waiting in order means a slow group delays the handling of later groups that
                // have already finished.
                QOSInfo.MediaFragment fragment = results.get(i).get();
                if (!failed) {
                    markCached(info, groups.get(i));
                }
                DRMContentImpl current = content;
                // A fragment that recorded no download, such as one for a group that was already
                // cached, is not sent to QoS.
                if (current != null && !fragment.downloadedDataFragments.isEmpty()) {
                    current.reportMediaFragment(fragment);
                }
                // Sent for each group that is handled, including groups after a failure when
                // stopOnError is off, even though those are not marked.
                listener.onStarted(i, i, i, total);
            } catch (DRMAgentException e) {
                failed = true;
                DRMAgentRuntime.logError(TAG, "Error storing cache information: " + e.getMessage());
                listener.onError(e.getDRMError());
                if (stopOnError) {
                    stop();
                    break;
                }
            } catch (InterruptedException e) {
                stop();
                break;
            } catch (ExecutionException e) {
                // After a stop, the failures are the interrupted fetches and are not reported.
                if (stopped) break;
                failed = true;
                Throwable cause = e.getCause();
                DRMAgentRuntime.logError(TAG, "Error downloading segment: " + cause.getMessage());
                listener.onError(cause instanceof DRMAgentException ? ((DRMAgentException) cause).getDRMError() : DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
                if (stopOnError) {
                    stop();
                    break;
                }
            } catch (java.util.concurrent.CancellationException e) {
                break;
            }
        }
        // Also ends the pool threads when the loop broke early.
        pool.shutdownNow();

        // The first value sent on success is the segment count over all audio tracks: two audio
        // tracks of 10 segments give 20.
        if (!failed && !stopped && info.isComplete()) {
            int audioSegments = 0;
            for (CachedMediaInfo.Track track : info.getAudioTracks().values()) {
                audioSegments += track.getSegments().size();
            }
            listener.onProgress(audioSegments, total);
        } else {
            listener.onComplete(info.getCachedSegmentCount(), total, 0);
        }
    }

    /**
     * Times the whole group by the wall clock, retries and their delays included. Segments already
     * cached are skipped, so a resumed download fetches only what is missing. The bit rate is 0
     * when the request has no video quality.
     */
    private QOSInfo.MediaFragment loadGroup(List<CachedMediaInfo.Segment> group) {
        QOSInfo.MediaFragment fragment = new QOSInfo.MediaFragment();
        fragment.index = group.get(0).index;
        fragment.bitrate = request.videoQuality != null ? request.videoQuality.bitRate : 0;
        fragment.forCache = true;
        long started = System.currentTimeMillis();
        for (CachedMediaInfo.Segment segment : group) {
            if (!segment.cached) {
                for (CachedMediaInfo.PartTarget part : segment.parts) {
                    loadPart(part, fragment);
                }
            }
        }
        fragment.duration = System.currentTimeMillis() - started;
        return fragment;
    }

    /**
     * Marks the segments in memory and then saves the whole information. An IOException becomes an
     * unchecked DRMAgentException with IO_FILE_WRITE_ERROR, which the waiting loop catches.
     */
    private static void markCached(CachedMediaInfo info, List<CachedMediaInfo.Segment> group) {
        for (CachedMediaInfo.Segment segment : group) {
            segment.cached = true;
        }
        try {
            CacheStore.save(info);
        } catch (java.io.IOException e) {
            throw new DRMAgentException("Error storing cache information: " + e.getMessage(), DRMError.IO_FILE_WRITE_ERROR, e);
        }
    }

    /**
     * Tries a part retryCount + 1 times in all: with retryCount 2, a part that always fails is
     * fetched three times with two retryDelay sleeps, and the third failure is thrown. An
     * interrupt ends it at once as INTERRUPTED, a stop ends the retries, and exceptions other than
     * DRMAgentException pass through without a retry.
     */
    private void loadPart(CachedMediaInfo.PartTarget part, QOSInfo.MediaFragment fragment) {
        for (int attempt = 0; ; attempt++) {
            try {
                fetcher.loadFragment(part, fragment);
                return;
            } catch (InterruptedException e) {
                throw new DRMAgentException("Interrupted", DRMError.INTERRUPTED, e);
            } catch (DRMAgentException e) {
                if (stopped || attempt >= retryCount) {
                    throw e;
                }
            }
            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                throw new DRMAgentException("Interrupted", DRMError.INTERRUPTED, e);
            }
        }
    }
}
