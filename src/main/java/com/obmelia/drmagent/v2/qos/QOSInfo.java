/*
 * Plain data holders for quality-of-service figures gathered while media downloads and plays. A
 * DownloadedDataFragment records one download of all or part of a fragment, and MediaFragment
 * gathers several of them, adding each one's dataSize to its own total. MediaFragmentDownload
 * pairs a MediaFragment with the client type that fetched it, and PlaybackStatistics keeps
 * per-session lists of those downloads, of BitrateSwitch events and of Error records, while
 * NetworkStatistics holds byte and duration counters. Every nested class with fields overrides
 * equals and hashCode over them, so instances compare by content, deeply through their lists.
 * Apart from one private log tag, the fields are public and callers fill most of them directly.
 */
package com.obmelia.drmagent.v2.qos;

import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Only a container for the nested types; it has no fields or methods of its own.
 */
public class QOSInfo {

    /**
     * Represents data of a single download. It might not be only a full fragment from the beginning (byte offset 0)
     * to the end (byte offset length), but also just part of it.
     */
    public static class DownloadedDataFragment {

        /**
         * Log tag for setUrl, also read by toString, equals and hashCode; every instance starts
         * with this same value and nothing here reassigns it, so it never makes two fragments
         * differ.
         */
        private String tag = "DownloadedDataFragment";
        public String contentType;
        public long index;
        /**
         * Stays 0 until setDownloadData, which always writes 200; any other code has to be
         * assigned directly afterwards.
         */
        public int httpResponseCode;
        public long dataSize;
        public long totalDuration;
        public URL url;
        /**
         * Filled only by setUrl, which appends, so calling setUrl twice keeps the first host's
         * addresses alongside the second's.
         */
        public List<String> resolvedAddresses;
        /**
         * rangeIndex, rangeLength and the four timing fields below are never set by this class;
         * they start at 0 and callers assign them directly.
         */
        public long rangeIndex;
        public long rangeLength;

        public long durationUntilData;
        public long durationInIO;
        public long startTime;
        public long endTime;

        /**
         * Creates the address list up front so setUrl can append without a null check; url stays
         * null and httpResponseCode 0 until set.
         */
        public DownloadedDataFragment() {
            this.resolvedAddresses = new ArrayList<String>();
        }

        /**
         * this() must run first so the address list exists before anything else; setDownloadData
         * then sets httpResponseCode to 200.
         */
        public DownloadedDataFragment(String contentType, long dataSize, long totalDuration, long index) {
            this();
            setDownloadData(contentType, dataSize, totalDuration, index);
        }

        /**
         * Set the url and resolve the IP address(es) of the the host.
         * 
         * @param url
         */
        public final void setUrl(URL url) {
            // Stored before the lookup, so the url is kept even when resolution fails.
            this.url = url;
            try {
                // getAllByName does a blocking name lookup on the calling thread. If it throws, or
                // url is null so getHost throws, nothing is added and the catch below only logs;
                // the caller is never told the lookup failed.
                for (InetAddress address : InetAddress.getAllByName(this.url.getHost())) {
                    resolvedAddresses.add(address.getHostAddress());
                }
            } catch (Exception e) {
                // Do not propagate exception
                DRMAgentRuntime.logError(tag, "Error occurred while resolving IP addresses: " + e.getMessage(), e);
            }
        }

        /**
         * Defines the download data for the fragment
         * 
         * @param contentType
         * @param dataSize
         * @param totalDuration
         * @param index
         */
        public final void setDownloadData(String contentType, long dataSize, long totalDuration, long index) {
            this.contentType = contentType;
            this.dataSize = dataSize;
            this.totalDuration = totalDuration;
            // Always overwritten with 200 here, even if a caller had set another code earlier;
            // url, range and timing fields are left alone.
            this.httpResponseCode = 200;
            this.index = index;

        }

        /**
         * @return A human readable description of the object
         * 
         */
        @Override
        public String toString() {
            // The m-prefixed labels differ from the field names. super.toString() adds the class
            // name, '@' and the hex of the overridden hashCode, so equal fragments print the same
            // suffix.
            return "DownloadedDataFragment{" + "mContentType='" + contentType + "'" + ", TAG='" + tag + "'"
                    + ", mIndex=" + index + ", mHTTPResponseCode=" + httpResponseCode + ", mDataSize=" + dataSize
                    + ", mTotalDuration=" + totalDuration + ", mURL=" + url + ", mResolvedAddresses="
                    + resolvedAddresses + ", mRangeIndex=" + rangeIndex + ", mRangeLength=" + rangeLength
                    + ", mDurationUntilData=" + durationUntilData + ", mDurationInIO=" + durationInIO
                    + ", mStartTime=" + startTime + ", mEndTime=" + endTime + "} " + super.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Compares every field that hashCode uses, tag included, so the two methods stay
            // consistent.
            if (this == o) return true;
            if (!(o instanceof DownloadedDataFragment)) {
                return false;
            }

            DownloadedDataFragment that = (DownloadedDataFragment) o;

            if (dataSize != that.dataSize) return false;
            if (durationInIO != that.durationInIO) return false;
            if (durationUntilData != that.durationUntilData) return false;
            if (endTime != that.endTime) return false;
            if (httpResponseCode != that.httpResponseCode) return false;
            if (index != that.index) return false;
            if (rangeIndex != that.rangeIndex) return false;
            if (rangeLength != that.rangeLength) return false;
            if (startTime != that.startTime) return false;
            if (totalDuration != that.totalDuration) return false;
            if (tag != null ? !tag.equals(that.tag) : that.tag != null) return false;
            if (contentType != null ? !contentType.equals(that.contentType) : that.contentType != null) {
                return false;
            }
            // List.equals checks element by element in order, so the same addresses resolved in a
            // different order make two fragments unequal.
            if (resolvedAddresses != null ?
                    !resolvedAddresses.equals(that.resolvedAddresses) : that.resolvedAddresses != null) {
                return false;
            }
            // URL.equals, like URL.hashCode below, may resolve host names, so comparing or hashing
            // a fragment whose url is set can wait on a name lookup.
            return !(url != null ? !url.equals(that.url) : that.url != null);

        }

        @Override
        public int hashCode() {
            int result = tag != null ? tag.hashCode() : 0;
            // Each long is folded to an int by XOR-ing its high half into its low half: for index
            // = 2^32 + 2, index >>> 32 is 1, the XOR gives 2^32 + 3, and the cast keeps 3.
            result = 31 * result + (int) (index ^ (index >>> 32));
            result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
            result = 31 * result + httpResponseCode;
            result = 31 * result + (int) (dataSize ^ (dataSize >>> 32));
            result = 31 * result + (int) (totalDuration ^ (totalDuration >>> 32));
            result = 31 * result + (url != null ? url.hashCode() : 0);
            result = 31 * result + (resolvedAddresses != null ? resolvedAddresses.hashCode() : 0);
            result = 31 * result + (int) (rangeIndex ^ (rangeIndex >>> 32));
            result = 31 * result + (int) (rangeLength ^ (rangeLength >>> 32));
            result = 31 * result + (int) (durationUntilData ^ (durationUntilData >>> 32));
            result = 31 * result + (int) (durationInIO ^ (durationInIO >>> 32));
            result = 31 * result + (int) (startTime ^ (startTime >>> 32));
            result = 31 * result + (int) (endTime ^ (endTime >>> 32));
            return result;
        }

    }

    /**
     * Represents a media fragment, which might be downloaded in one or several parts.
     */
    public static class MediaFragment {

        public int bitrate;
        public long index;
        /**
         * Starts at 0 and grows by each added part's dataSize; if a caller sets it directly,
         * addFragment keeps adding on top of that value.
         */
        public long dataSize;
        public long duration;
        /**
         * position and timestamp are never set here; callers assign them.
         */
        public long position;
        public long timestamp;
        public boolean forCache;
        /**
         * Parts in the order they were added; equals compares them in that order and deeply.
         */
        public List<DownloadedDataFragment> downloadedDataFragments;

        public MediaFragment() {
            this.downloadedDataFragments = new ArrayList<DownloadedDataFragment>();
        }

        /**
         * Adds a downloaded fragment to the media fragment, adding the download size as well.
         * 
         * @param fragment
         */
        public final synchronized void addFragment(DownloadedDataFragment fragment) {

            // A null fragment throws here, before the list changes. The same fragment added twice
            // is counted twice. Only this method locks the instance; direct field access and
            // equals, hashCode and toString take no lock.
            this.dataSize += fragment.dataSize;
            this.downloadedDataFragments.add(fragment);

        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MediaFragment)) {
                return false;
            }

            MediaFragment that = (MediaFragment) o;

            if (bitrate != that.bitrate) return false;
            if (dataSize != that.dataSize) return false;
            if (duration != that.duration) return false;
            if (forCache != that.forCache) return false;
            if (index != that.index) return false;
            if (position != that.position) return false;
            if (timestamp != that.timestamp) return false;
            // Comparing the part lists runs DownloadedDataFragment.equals on each pair, including
            // its url comparison.
            return !(downloadedDataFragments != null ?
                    !downloadedDataFragments.equals(that.downloadedDataFragments) :
                    that.downloadedDataFragments != null);

        }

        @Override
        public int hashCode() {
            int result = (int) (index ^ (index >>> 32));
            result = 31 * result + bitrate;
            result = 31 * result + (int) (dataSize ^ (dataSize >>> 32));
            result = 31 * result + (int) (duration ^ (duration >>> 32));
            result = 31 * result + (int) (position ^ (position >>> 32));
            result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
            // forCache contributes 1 or 0 to the hash.
            result = 31 * result + (forCache ? 1 : 0);
            result = 31 * result + (downloadedDataFragments != null ? downloadedDataFragments.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "MediaFragment{" + "mBitrate=" + bitrate + ", mIndex=" + index + ", mDataSize=" + dataSize
                    + ", mDuration=" + duration + ", mPosition=" + position + ", mTimestamp=" + timestamp
                    + ", mForCache=" + forCache + ", mDownloadedDataFragments=" + downloadedDataFragments + "} "
                    + super.toString();
        }

    }

    /**
     * Defines the types for the client which downloaded the media fragment, the CDN or the player.
     */
    public enum DownloadClientType {
        /**
         * Used only as the tag carried by MediaFragmentDownload.
         */
        CDN, PLAYER
    }

    /**
     * Represents a download for part of or for the entire media fragment.
     */
    public static class MediaFragmentDownload {

        public DownloadClientType downloadClientType;
        public MediaFragment mediaFragment;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof MediaFragmentDownload)) {
                return false;
            }

            MediaFragmentDownload that = (MediaFragmentDownload) o;

            // Enum constants are singletons, so != is a full comparison here, and null matches
            // only null.
            if (downloadClientType != that.downloadClientType) {
                return false;
            }
            // A null mediaFragment equals only another null; otherwise MediaFragment.equals
            // compares deeply, part lists included.
            return !(mediaFragment != null ? !mediaFragment.equals(that.mediaFragment) : that.mediaFragment != null);

        }

        @Override
        public int hashCode() {
            // Enum hashCode is identity-based, so this value can differ between runs of the
            // program; compare hashes only within one process.
            int result = downloadClientType != null ? downloadClientType.hashCode() : 0;
            result = 31 * result + (mediaFragment != null ? mediaFragment.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            // Printing mediaFragment prints its whole list of parts, each with its own toString.
            return "MediaFragmentDownload{" + "mDownloadClientType=" + downloadClientType + ", mMediaFragment="
                    + mediaFragment + "} " + super.toString();
        }

    }

    /**
     * Represents a bitrate change event during playback.
     */
    public static class BitrateSwitch {

        public final int newBitrate;
        public final int oldBitrate;
        /**
         * The only non-final field; since equals and hashCode read it, changing it while the
         * switch sits in a hash-based collection leaves it filed under its old hash.
         */
        public long position;
        public final long timestamp;
        public final int width;
        public final int height;
        public final float frameRate;

        public BitrateSwitch(int oldBitrate, int newBitrate, long position, long timestamp,
                             int width, int height, float frameRate) {
            this.newBitrate = newBitrate;
            this.oldBitrate = oldBitrate;
            this.position = position;
            this.timestamp = timestamp;
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof BitrateSwitch)) {
                return false;
            }

            BitrateSwitch that = (BitrateSwitch) o;

            // Floats compared with !=, so 0.0f and -0.0f count as equal, and a NaN frame rate
            // never equals another switch; only the identity check above lets such a switch equal
            // itself.
            if (this.frameRate != that.frameRate) return false;
            if (this.newBitrate != that.newBitrate) return false;
            if (this.oldBitrate != that.oldBitrate) return false;
            if (this.position != that.position) return false;
            if (this.timestamp != that.timestamp) return false;
            if (this.width != that.width) return false;
            return this.height == that.height;
        }

        @Override
        public int hashCode() {
            int result = (int) (this.position ^ (this.position >>> 32));
            result = 31 * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
            result = 31 * result + oldBitrate;
            result = 31 * result + newBitrate;
            result = 31 * result + width;
            result = 31 * result + height;
            // -0.0f != +0.0f is false, so both zeros hash to 0, matching equals; any other value
            // uses its bit pattern.
            result = 31 * result + (frameRate != +0.0f ? Float.floatToIntBits(frameRate) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "BitrateSwitch{" + "mNewBitrate=" + newBitrate + ", mPosition=" + position + ", mTimestamp="
                    + timestamp + ", mOldBitrate=" + oldBitrate + ", mWidth=" + width + ", mHeight=" + height
                    + ", mFrameRate=" + frameRate + "} " + super.toString();
        }

    }

    /**
     * Describes an error and remembers the moment it happened.
     */
    public static class Error {

        public final DRMError drmError;
        public final long position;
        public final long timestamp;

        /**
         * Takes the error with the playback position and time it happened, unchecked; all three
         * fields are final afterwards.
         */
        public Error(DRMError drmError, long position, long timestamp) {
            this.drmError = drmError;
            this.position = position;
            this.timestamp = timestamp;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Error)) {
                return false;
            }

            Error error = (Error) o;

            if (this.position != error.position) return false;
            if (this.timestamp != error.timestamp) return false;
            // drmError is compared by reference, not with equals, so two Errors match only when
            // they hold the same DRMError object or both hold null; hashCode stays consistent with
            // that.
            return !(this.drmError != null ? this.drmError != error.drmError : error.drmError != null);
        }

        @Override
        public int hashCode() {
            int result = (int) (this.position ^ (this.position >>> 32));
            result = 31 * result + (int) (this.timestamp ^ (this.timestamp >>> 32));
            result = 31 * result + (this.drmError != null ? this.drmError.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Error{" + "mDRMError=" + drmError + ", mPosition=" + position + ", mTimestamp=" + timestamp
                    + "} " + super.toString();
        }

    }

    /**
     * Collection of statistics relative to the current media session.
     */
    public static class PlaybackStatistics {

        /**
         * The lists are not final, so a caller can replace one or set it to null; equals and
         * hashCode both handle null lists.
         */
        public List<BitrateSwitch> bitrateSwitches;
        public final URI uri;
        public final UUID sessionId;

        /**
         * Downloads are kept in two lists by who fetched them; nothing here checks that an entry's
         * downloadClientType matches the list it is in.
         */
        public List<MediaFragmentDownload> segmentsDownloadedFromCdn;

        public List<MediaFragmentDownload> segmentsDownloadedByPlayer;
        /**
         * Error here is QOSInfo.Error, which shadows java.lang.Error inside QOSInfo and its nested
         * types.
         */
        public List<Error> errors;

        /**
         * Starts with four empty lists so callers can add at once; sessionId and uri are kept as
         * given and may be null.
         */
        public PlaybackStatistics(UUID sessionId, URI uri) {
            this.bitrateSwitches = new ArrayList<BitrateSwitch>();
            this.segmentsDownloadedFromCdn = new ArrayList<MediaFragmentDownload>();
            this.segmentsDownloadedByPlayer = new ArrayList<MediaFragmentDownload>();
            this.errors = new ArrayList<Error>();
            this.sessionId = sessionId;
            this.uri = uri;
        }

        @Override
        public String toString() {
            return "PlaybackStatistics{" + "mBitrateSwitches=" + bitrateSwitches + ", mURI=" + uri + ", mSessionID="
                    + sessionId + ", mSegmentsDownloadedFromCDN=" + segmentsDownloadedFromCdn
                    + ", mSegmentsDownloadedByPlayer=" + segmentsDownloadedByPlayer + ", mErrors=" + errors + "} "
                    + super.toString();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PlaybackStatistics)) {
                return false;
            }

            PlaybackStatistics that = (PlaybackStatistics) o;

            // null != that.bitrateSwitches means the same as that.bitrateSwitches != null.
            if (bitrateSwitches != null ? !bitrateSwitches.equals(that.bitrateSwitches) : null !=
                    that.bitrateSwitches) {
                return false;
            }
            if (errors != null ? !errors.equals(that.errors) : that.errors != null) return false;
            if (segmentsDownloadedByPlayer != null ?
                    !segmentsDownloadedByPlayer.equals(that.segmentsDownloadedByPlayer) :
                    that.segmentsDownloadedByPlayer != null) {
                return false;
            }
            if (segmentsDownloadedFromCdn != null ?
                    !segmentsDownloadedFromCdn.equals(that.segmentsDownloadedFromCdn) :
                    that.segmentsDownloadedFromCdn != null) {
                return false;
            }
            if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) return false;
            return !(uri != null ? !uri.equals(that.uri) : that.uri != null);

        }

        @Override
        public int hashCode() {
            // Uses the same six fields as equals, in a different order, which keeps equal
            // statistics hashing equal.
            int result = uri != null ? uri.hashCode() : 0;
            result = 31 * result + (sessionId != null ? sessionId.hashCode() : 0);
            result = 31 * result + (bitrateSwitches != null ? bitrateSwitches.hashCode() : 0);
            result = 31 * result + (segmentsDownloadedFromCdn != null ? segmentsDownloadedFromCdn.hashCode() : 0);
            result = 31 * result + (segmentsDownloadedByPlayer != null ? segmentsDownloadedByPlayer.hashCode() : 0);
            result = 31 * result + (errors != null ? errors.hashCode() : 0);
            return result;
        }

    }

    /**
     * Network statistics captured during the playback session.
     */
    public static class NetworkStatistics {

        /**
         * All counters start at 0 and nothing in the class updates them; the averages are stored
         * values and are not derived here from the totals and durations.
         */
        public long averageBytesPerSecondIn;
        public long totalNumberOfBytesIn;
        public long totalDownloadDurationIn;
        public long totalNumberOfBytesOut;
        public long averageBytesPerSecondOut;
        public long lastNumberOfBytesIn;
        public long lastDownloadDurationIn;
        public long lastNumberOfBytesOut;
        public long totalDownloadDurationOut;
        public long lastDownloadDurationOut;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof NetworkStatistics)) {
                return false;
            }

            NetworkStatistics that = (NetworkStatistics) o;

            if (this.averageBytesPerSecondIn != that.averageBytesPerSecondIn) return false;
            if (this.averageBytesPerSecondOut != that.averageBytesPerSecondOut) return false;
            if (this.lastDownloadDurationIn != that.lastDownloadDurationIn) return false;
            if (this.lastDownloadDurationOut != that.lastDownloadDurationOut) return false;
            if (this.lastNumberOfBytesIn != that.lastNumberOfBytesIn) return false;
            if (this.lastNumberOfBytesOut != that.lastNumberOfBytesOut) return false;
            if (this.totalDownloadDurationIn != that.totalDownloadDurationIn) return false;
            if (this.totalDownloadDurationOut != that.totalDownloadDurationOut) return false;
            if (this.totalNumberOfBytesIn != that.totalNumberOfBytesIn) return false;
            // All ten counters must match for two statistics to be equal.
            return this.totalNumberOfBytesOut == that.totalNumberOfBytesOut;
        }

        @Override
        public int hashCode() {
            // Folds each long with the same XOR-of-halves step as DownloadedDataFragment.hashCode.
            int result = (int) (this.totalNumberOfBytesIn ^ (this.totalNumberOfBytesIn >>> 32));
            result = 31 * result + (int) (this.totalDownloadDurationIn ^ (this.totalDownloadDurationIn >>> 32));
            result = 31 * result + (int) (this.averageBytesPerSecondIn ^ (this.averageBytesPerSecondIn >>> 32));
            result = 31 * result + (int) (this.totalNumberOfBytesOut ^ (this.totalNumberOfBytesOut >>> 32));
            result = 31 * result + (int) (this.averageBytesPerSecondOut ^ (this.averageBytesPerSecondOut >>> 32));
            result = 31 * result + (int) (this.lastNumberOfBytesIn ^ (this.lastNumberOfBytesIn >>> 32));
            result = 31 * result + (int) (this.lastDownloadDurationIn ^ (this.lastDownloadDurationIn >>> 32));
            result = 31 * result + (int) (this.lastNumberOfBytesOut ^ (this.lastNumberOfBytesOut >>> 32));
            result = 31 * result + (int) (this.totalDownloadDurationOut ^ (this.totalDownloadDurationOut >>> 32));
            result = 31 * result + (int) (this.lastDownloadDurationOut ^ (this.lastDownloadDurationOut >>> 32));
            return result;
        }

        @Override
        public String toString() {
            // Lists every counter, then appends the class name and the hex of the overridden
            // hashCode.
            return "NetworkStatistics{" + "mAverageBytesPerSecondIn=" + averageBytesPerSecondIn
                    + ", mTotalNumberOfBytesIn=" + totalNumberOfBytesIn + ", mTotalDownloadDurationIn="
                    + totalDownloadDurationIn + ", mTotalNumberOfBytesOut=" + totalNumberOfBytesOut
                    + ", mAverageBytesPerSecondOut=" + averageBytesPerSecondOut + ", mLastNumberOfBytesIn="
                    + lastNumberOfBytesIn + ", mLastDownloadDurationIn=" + lastDownloadDurationIn
                    + ", mLastNumberOfBytesOut=" + lastNumberOfBytesOut + ", mTotalDownloadDurationOut="
                    + totalDownloadDurationOut + ", mLastDownloadDurationOut=" + lastDownloadDurationOut + "} "
                    + super.toString();
        }

    }

}
