/*
 * Collects quality-of-service data from QosEvent objects: addEvent files each error, bitrate
 * switch and fragment download under its session's PlaybackStatistics, and folds download sizes
 * and durations into one shared NetworkStatistics. Per-session records live in a map guarded by
 * playbackLock, network totals are guarded by networkLock, and addEvent is also synchronized on
 * the instance, so events are applied one at a time. Readers take only the matching lock and
 * receive the stored objects themselves, so those objects keep changing as later events arrive.
 * When QOS is disabled, events are ignored and getNetworkStatistics returns null, while playback
 * lookups still work.
 */
package com.obmelia.drmagent.v2.internal.qosevents;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.qos.QOSInfo.BitrateSwitch;
import com.obmelia.drmagent.v2.qos.QOSInfo.DownloadClientType;
import com.obmelia.drmagent.v2.qos.QOSInfo.DownloadedDataFragment;
import com.obmelia.drmagent.v2.qos.QOSInfo.MediaFragment;
import com.obmelia.drmagent.v2.qos.QOSInfo.MediaFragmentDownload;
import com.obmelia.drmagent.v2.qos.QOSInfo.NetworkStatistics;
import com.obmelia.drmagent.v2.qos.QOSInfo.PlaybackStatistics;
import com.obmelia.drmagent.v2.qos.QOSManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of QOS events such as bitrate switches and network statistics.
 */
public final class QOSManagerImpl implements QOSManager {

    /**
     * Statistics for the playback of all sessions (streams).
     */
    private Map<UUID, PlaybackStatistics> playbackStatistics = new HashMap<UUID, PlaybackStatistics>();

    /**
     * Guards the playbackStatistics map; every get, put, remove, clear and key copy in this class
     * happens while holding it.
     */
    private Lock playbackLock = new ReentrantLock();

    /**
     * Guards the networkStatistics field and its counters; clearNetworkStatistics replaces the
     * whole object while holding it.
     */
    private Lock networkLock = new ReentrantLock();

    /**
     * Network statistics.
     */
    private NetworkStatistics networkStatistics = new NetworkStatistics();

    /**
     * Read by addEvent and getNetworkStatistics. It is written by setQOSEnabled without either
     * lock.
     */
    private volatile boolean qosEnabled = true;

    /**
     * The synchronized modifier serializes all addEvent calls, while the getters use only the two
     * locks; within one call playbackLock and networkLock are taken one after the other, never
     * nested. The event's type field must match its subclass, because each case casts to the class
     * for that type: a plain QosEvent tagged ERROR would fail the cast with a ClassCastException.
     */
    public final synchronized void addEvent(QosEvent event) {

        // QOS enabled?
        if (qosEnabled) {
            // Log according to type of event
            switch (event.type) {

                case ERROR:
                    QosEvent.ErrorEvent errorEvent = (QosEvent.ErrorEvent) event;

                    // Collect error in quality of service information
                    getOrCreatePlaybackStatistics(errorEvent.sessionId, errorEvent.uri).errors.add(errorEvent.error);
                    break;

                case BITRATE_SWITCH:
                    // Collect bitrate switch in quality of service information
                    QosEvent.BitrateSwitchEvent bitrateSwitchEvent = (QosEvent.BitrateSwitchEvent) event;
                    // The append to the list happens after getOrCreatePlaybackStatistics has
                    // released playbackLock, so only this method's monitor covers it.
                    getOrCreatePlaybackStatistics(bitrateSwitchEvent.sessionId, bitrateSwitchEvent.uri).bitrateSwitches
                            .add(bitrateSwitchEvent.bitrateSwitch);
                    break;

                case DOWNLOAD:

                    // Collect adequate statistics
                    QosEvent.DownloadEvent downloadEvent = (QosEvent.DownloadEvent) event;

                    // Collect statistics relative to source of download (player or CDN)
                    PlaybackStatistics statistics = getOrCreatePlaybackStatistics(
                            downloadEvent.sessionId, downloadEvent.uri);

                    // Collect statistics
                    switch (downloadEvent.fragmentDownload.downloadClientType) {

                        case CDN:
                            statistics.segmentsDownloadedFromCdn.add(downloadEvent.fragmentDownload);
                            break;
                        case PLAYER:
                            statistics.segmentsDownloadedByPlayer.add(downloadEvent.fragmentDownload);
                            break;
                        // Client types other than CDN and PLAYER land in neither list, yet the
                        // network block below still counts them as outgoing data.
                        default:
                            break;
                    }

                    // Collect network statistics
                    DownloadClientType clientType = downloadEvent.fragmentDownload.downloadClientType;

                    MediaFragmentDownload fragmentDownload = downloadEvent.fragmentDownload;

                    networkLock.lock();

                    try {
                        // Only CDN downloads count as incoming; every other client type, PLAYER
                        // included, feeds the Out counters.
                        if (clientType == DownloadClientType.CDN) {

                            long bytesDownloaded = 0;

                            // Incoming byte counts are summed from the individual downloaded data
                            // pieces, so pieces of 1000, 2500 and 500 give 4000, whereas the
                            // running average below uses the media fragment's own dataSize.
                            for (DownloadedDataFragment dataFragment : fragmentDownload.mediaFragment.downloadedDataFragments) {
                                bytesDownloaded += dataFragment.dataSize;
                            }

                            // Collect download statistics
                            networkStatistics.lastNumberOfBytesIn = bytesDownloaded;
                            networkStatistics.totalNumberOfBytesIn += bytesDownloaded;
                            networkStatistics.lastDownloadDurationIn = fragmentDownload.mediaFragment.duration;
                            networkStatistics.totalDownloadDurationIn += fragmentDownload.mediaFragment.duration;
                            // The average is a half-and-half blend, not a true mean: the new
                            // sample is dataSize divided by duration, times 1000, averaged with
                            // the previous value. With a previous average of 1000, dataSize 4000
                            // and duration 2000, the sample is 2000 and the stored average becomes
                            // 1500; older samples lose half their weight on each download.
                            networkStatistics.averageBytesPerSecondIn = (networkStatistics.averageBytesPerSecondIn
                                    + fragmentDownload.mediaFragment.dataSize / fragmentDownload.mediaFragment.duration
                                            * 1000) / 2;

                        } else {

                            // Collect upload statistics
                            networkStatistics.lastNumberOfBytesOut = fragmentDownload.mediaFragment.dataSize;
                            networkStatistics.totalNumberOfBytesOut += fragmentDownload.mediaFragment.dataSize;
                            networkStatistics.lastDownloadDurationOut = fragmentDownload.mediaFragment.duration;
                            networkStatistics.totalDownloadDurationOut += fragmentDownload.mediaFragment.duration;
                            // Same half-and-half blend as the incoming average, applied to the Out
                            // rate.
                            networkStatistics.averageBytesPerSecondOut = (networkStatistics.averageBytesPerSecondOut
                                    + fragmentDownload.mediaFragment.dataSize / fragmentDownload.mediaFragment.duration
                                            * 1000) / 2;
                        }
                    } finally {
                        // Released in finally so that any exception thrown inside the block cannot
                        // leave networkLock held for later readers.
                        networkLock.unlock();
                    }
                    break;

                default:
                    // Reached only while QOS is enabled and for a type not handled above; nothing
                    // is recorded for the event before the exception.
                    throw new IllegalArgumentException("Unhandled event type: " + event.type);
            }

        }
    }

    /**
     * Returns the session's record, creating and storing it the first time the session is seen;
     * the URI of that first event is kept, and later events carrying another URI do not change it.
     */
    private PlaybackStatistics getOrCreatePlaybackStatistics(UUID sessionId, URI uri) {

        playbackLock.lock();

        try {
            PlaybackStatistics statistics = playbackStatistics.get(sessionId);

            if (statistics == null) {
                statistics = new PlaybackStatistics(sessionId, uri);
                playbackStatistics.put(sessionId, statistics);
            }

            return statistics;
        } finally {
            playbackLock.unlock();
        }
    }

    @Override
    public final List<UUID> getSessionIdentifiers() {

        playbackLock.lock();

        try {
            // Returns a copy of the keys so callers can iterate without holding the lock; the
            // order follows the HashMap, not insertion order.
            return new ArrayList<UUID>(playbackStatistics.keySet());
        } finally {
            playbackLock.unlock();
        }
    }

    @Override
    public final PlaybackStatistics getPlaybackStatistics(UUID sessionId) {
        playbackLock.lock();

        try {
            // Returns null for an unknown or cleared session; otherwise it returns the stored
            // object, so later events keep adding to it.
            return playbackStatistics.get(sessionId);
        } finally {
            playbackLock.unlock();
        }
    }

    @Override
    public final NetworkStatistics getNetworkStatistics() {

        networkLock.lock();

        try {
            // Checking the flag makes a disabled manager report null instead of the totals it
            // still holds from before it was disabled.
            if (qosEnabled) {
                return networkStatistics;
            } else {
                return null;
            }
        } finally {
            networkLock.unlock();
        }
    }

    @Override
    public final void clearNetworkStatistics() {

        networkLock.lock();

        try {
            // Swapping in a fresh object rather than zeroing fields means a caller holding the
            // previous instance keeps its old totals while new events accumulate in the new one.
            networkStatistics = new NetworkStatistics();
        } finally {
            networkLock.unlock();
        }
    }

    @Override
    public final boolean isQOSEnabled() {
        return qosEnabled;
    }

    public final void clearPlaybackStatistics() {

        playbackLock.lock();

        try {
            // Drops every session; the next event for any session starts a new record.
            playbackStatistics.clear();
        } finally {
            playbackLock.unlock();
        }
    }

    @Override
    public final void clearPlaybackStatistics(UUID sessionId) {

        playbackLock.lock();

        try {
            // Removing an unknown session id leaves the map unchanged.
            playbackStatistics.remove(sessionId);
        } finally {
            playbackLock.unlock();
        }
    }

    public final void setQOSEnabled(boolean qosEnabled) {
        // Takes effect at the next check in addEvent or getNetworkStatistics; statistics already
        // collected are kept, not cleared.
        this.qosEnabled = qosEnabled;
    }

    /**
     * Gathers the session's playback values and then the network values, doing nothing unless
     * runtime logging is enabled. A null playback record skips only the playback part, and a null
     * from getNetworkStatistics, as when QOS is disabled, skips only the network part.
     */
    public final void logPlaybackStatistics(UUID sessionId) {

        if (DRMAgentRuntime.isLoggingEnabled()) {

            // Fetch playback stats
            PlaybackStatistics stats = getPlaybackStatistics(sessionId);

            if (stats != null) {

                // Gather the playback statistics values
                Object[] values = {
                        stats.uri
                        , stats.sessionId
                        , stats.bitrateSwitches.size()
                        , null
                        , stats.segmentsDownloadedByPlayer.size()
                        , null
                        , stats.segmentsDownloadedFromCdn.size()};

                // Builds slot 3 as newBitrate@position entries joined by ", ", for example
                // 800000@0, 1200000@10; an empty switch list gives an empty string.
                StringBuilder builder = new StringBuilder();
                final List<BitrateSwitch> bitrateSwitches = stats.bitrateSwitches;

                Iterator<BitrateSwitch> iterator = bitrateSwitches.iterator();

                while (iterator.hasNext()) {

                    BitrateSwitch bitrateSwitch = iterator.next();

                    builder.append(bitrateSwitch.newBitrate);
                    builder.append('@');
                    builder.append(bitrateSwitch.position);

                    if (iterator.hasNext())
                        builder.append(", ");
                }

                values[3] = builder.toString();

                builder = new StringBuilder();
                // Slot 5 holds the player downloads in the describeDownloads format.
                builder.append(describeDownloads(stats.segmentsDownloadedByPlayer));
                values[5] = builder.toString();

                Object[] rangeValues = new Object[10];

                // rangeValues is reused for every CDN download, so each pass overwrites the
                // entries written by the previous one.
                for (MediaFragmentDownload download : stats.segmentsDownloadedFromCdn) {
                    int valueIndex = 0;

                    MediaFragment mediaFragment = download.mediaFragment;

                    rangeValues[valueIndex++] = mediaFragment.timestamp;
                    rangeValues[valueIndex++] = mediaFragment.bitrate;
                    rangeValues[valueIndex++] = mediaFragment.position;
                    rangeValues[valueIndex++] = mediaFragment.timestamp;
                    rangeValues[valueIndex++] = mediaFragment.index;
                    rangeValues[valueIndex++] = mediaFragment.duration;
                    rangeValues[valueIndex++] = mediaFragment.dataSize;
                    rangeValues[valueIndex++] = mediaFragment.downloadedDataFragments.size();

                    // The last entry packs all of the fragment's data pieces into one string via
                    // describeFragments.
                    rangeValues[valueIndex++] = describeFragments(mediaFragment.downloadedDataFragments);
                }
            }

            // Now do the same for network stats
            NetworkStatistics networkStatistics = getNetworkStatistics();

            if (networkStatistics != null) {

                Object values[];

                // Eight counters in order: the In totals, then the Out totals, each as total
                // bytes, last bytes, last duration and average rate.
                values = new Object[8];
                int i = 0;
                values[i++] = networkStatistics.totalNumberOfBytesIn;
                values[i++] = networkStatistics.lastNumberOfBytesIn;
                values[i++] = networkStatistics.lastDownloadDurationIn;
                values[i++] = networkStatistics.averageBytesPerSecondIn;
                values[i++] = networkStatistics.totalNumberOfBytesOut;
                values[i++] = networkStatistics.lastNumberOfBytesOut;
                values[i++] = networkStatistics.lastDownloadDurationOut;
                values[i++] = networkStatistics.averageBytesPerSecondOut;
            }
        }
    }

    /**
     * Formats each data piece as
     * dataSize/totalDuration/startTime/endTime/durationInIO/durationUntilData; the ", " separator
     * is added only when another element follows, so there is no trailing comma and an empty list
     * gives an empty string.
     */
    private static String describeFragments(List<DownloadedDataFragment> fragments) {

        StringBuilder buffer = new StringBuilder();

        Iterator<DownloadedDataFragment> iterator = fragments.iterator();

        while (iterator.hasNext()) {

            DownloadedDataFragment fragment = iterator.next();

            buffer.append(fragment.dataSize);
            buffer.append('/');
            buffer.append(fragment.totalDuration);
            buffer.append('/');
            buffer.append(fragment.startTime);
            buffer.append('/');
            buffer.append(fragment.endTime);
            buffer.append('/');
            buffer.append(fragment.durationInIO);
            buffer.append('/');
            buffer.append(fragment.durationUntilData);

            if (iterator.hasNext())
                buffer.append(", ");
        }

        return buffer.toString();
    }

    /**
     * Formats each download's media fragment as
     * bitrate/index/position/timestamp/dataSize/duration, joined by ", " with no trailing
     * separator; an empty list gives an empty string.
     */
    private static String describeDownloads(List<MediaFragmentDownload> downloads) {

        StringBuilder buffer = new StringBuilder();

        Iterator<MediaFragmentDownload> iterator = downloads.iterator();

        while (iterator.hasNext()) {

            MediaFragmentDownload download = iterator.next();

            buffer.append(download.mediaFragment.bitrate);
            buffer.append('/');
            buffer.append(download.mediaFragment.index);
            buffer.append('/');
            buffer.append(download.mediaFragment.position);
            buffer.append('/');
            buffer.append(download.mediaFragment.timestamp);
            buffer.append('/');
            buffer.append(download.mediaFragment.dataSize);
            buffer.append('/');
            buffer.append(download.mediaFragment.duration);

            if (iterator.hasNext())
                buffer.append(", ");
        }

        return buffer.toString();
    }

}
