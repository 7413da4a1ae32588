/*
 * Records which segments of a piece of content are held in the cache, and the parts that make up
 * each segment. These are grouped under one video track plus maps of audio and subtitle tracks,
 * and the whole tree is written to and read from a binary stream. Writing goes top-down: the root
 * URL, then each Track, which writes its segments and their PartTargets before its own subclass
 * fields. Reading walks the same order, picks subclasses from a stored type ordinal and uses a
 * stored version number to decide which optional fields are present. Records older than version 5
 * are migrated from a flat layout into one video track and one audio track. The video track also
 * answers the download-progress queries, working from which segments at the ends of its list are
 * cached.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cached information about the content's structure: its tracks, their segments and the parts of each segment.
 */
public final class CachedMediaInfo extends CacheInfo {

    /**
     * Each entry is keyed by the content's own track descriptor; readFields and setAudioTrack use
     * the wrapped track as the key, so a key always matches its value's getTrack().
     */
    private Map<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack> audioTracks = new HashMap<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack>();
    private Map<DRMContent.SubtitleTrack, CachedMediaInfo.SubtitleTrack> subtitleTracks = new HashMap<DRMContent.SubtitleTrack, CachedMediaInfo.SubtitleTrack>();
    /**
     * Several queries delegate here with no null check, so a video track must be set or read
     * before getCachedSegmentCount, getCachedDuration, isComplete, getTotalDuration,
     * getSegmentCount or writeFields is called.
     */
    private VideoTrack videoTrack;

    /**
     * Written first by writeFields and rebuilt with new URL on read, so it must be non-null before
     * writing.
     */
    public URL rootUrl;

    /**
     * Creates a new blank CachedMediaInfo object at the current version
     */
    public CachedMediaInfo() {
        // 8 is the current format version, the same value the nested tracks, segments and part
        // targets use for new objects and stamp when writing.
        this(8);
    }

    /**
     *
     * @param aVersion the version at which this object should operate
     */
    protected CachedMediaInfo(int aVersion) {
        super(CacheInfoType.CACHED_MEDIA_INFO, aVersion);
        // Marks the entry as cached from the start, through the field inherited from CacheInfo.
        cached = true;
    }
    public enum TrackType {
        AUDIO,
        VIDEO,
        SUBTITLE
    }

    public Map<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public void setAudioTracks(Map<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack> audioTracks) {
        this.audioTracks = audioTracks;
    }

    public Map<DRMContent.SubtitleTrack, CachedMediaInfo.SubtitleTrack> getSubtitleTracks() {
        return subtitleTracks;
    }

    public void setSubtitleTracks(Map<DRMContent.SubtitleTrack, CachedMediaInfo.SubtitleTrack> subtitleTracks) {
        this.subtitleTracks = subtitleTracks;
    }

    public VideoTrack getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(VideoTrack videoTrack) {
        this.videoTrack = videoTrack;
    }

    /**
     * Drops every existing audio entry and keeps only the given track, keyed by its wrapped
     * descriptor.
     */
    public void setAudioTrack(CachedMediaInfo.AudioTrack info) {
        audioTracks.clear();
        audioTracks.put(info.track, info);
    }

    /**
     * @return the number of segments downloaded (not the remaining ones to download, not the absolute number in the mani file)
     */
    public int getCachedSegmentCount() {
        return videoTrack.getCachedSegmentCount();
    }

    /**
     * @return the total length of time downloaded
     */
    public float getCachedDuration() {
        return videoTrack.getCachedDuration();
    }

    @Override
    protected final void readFields(DataInputStream s, com.obmelia.android.exoplayer.h.h result) throws IOException {
        // The version comes from construction and selects between the flat legacy layout (below 5)
        // and the track-based layout.
        int version = getVersion();

        if (version < 5) {
            // Only the legacy layout stores the cache name inline, ahead of the URL.
            cacheName = s.readUTF();
        }
        rootUrl = new URL(s.readUTF());

        if (version < 5) {
            // Legacy layout: three timestamps, a segment count, a counted list of per-segment
            // ints, then bitrate (version 2+), audio codec ID (3+) and overall duration (4+). Each
            // of the last three falls back to a default when absent.
            Segment segment;
            setCreatedTime(s.readLong());
            setAccessedTime(s.readLong());
            setExpiryTime(s.readLong());

            int segmentCount = s.readInt();
            int timeOffsetsCount = s.readInt();
            float overallDuration;
            List<Integer> segmentTimes = new CopyOnWriteArrayList<Integer>();

            for (int i = 0; i < timeOffsetsCount; i++) {
                int timeOffset = s.readInt();
                segmentTimes.add(timeOffset);
            }

            int bitrate = 0;
            if (version >= 2) {
                bitrate = s.readInt();
            }

            String audioCodecID = CacheStore.defaultName;
            if (version >= 3) {
                audioCodecID = s.readUTF();
            }

            overallDuration = 0;
            if (version >= 4) {
                overallDuration = s.readInt();
            }

            // Only fully downloaded media can be migrated
            if (segmentCount != segmentTimes.size()) {
                // The stored count must equal the number of values read. A count of 10 with 7
                // values ends here, so a partially downloaded legacy entry is rejected rather than
                // migrated.
                throw new DRMAgentException("Can only migrate fully downloaded content, not partial", DRMError.CACHE_CONSISTENCY_ERROR);
            }

            // Legacy data has no codec, profile, level, size or metadata, so the quality level
            // carries only the bitrate. overallDuration stays 0 below version 4, which makes
            // getTotalDuration sum the segment durations instead.
            videoTrack = new VideoTrack(new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN, bitrate, 0, 0, Collections.<String, String>emptyMap()), overallDuration);

            int index = 0;
            // Each stored int becomes one segment's duration, in order, and both index and name
            // come from its position: the third value yields index 2 named "2". Every migrated
            // segment is cached and has an empty, immutable parts list.
            for (float timeOffset : segmentTimes) {
                segment = new Segment(videoTrack);
                segment.index = index;
                segment.name = String.valueOf(index);
                segment.duration = timeOffset;
                segment.parts = Collections.emptyList();
                segment.cached = true;

                videoTrack.addSegment(segment);

                index += 1;
            }

            // By the parameter order used in AudioTrack.readFields, "UNKNOWN" fills the language
            // and the legacy codec ID fills the name.
            setAudioTrack(new AudioTrack(new DRMContent.AudioTrack("UNKNOWN", audioCodecID, Collections.emptyList(), Collections.<String, String>emptyMap())));
        } else {
            // Mirrors writeFields: the video track, then a count and that many audio tracks, then
            // the same for subtitles. Each cast assumes the stored type ordinal matches the
            // position; a mismatch ends in ClassCastException.
            videoTrack = (VideoTrack) Track.read(s);

            int audioTrackCount = s.readInt();
            for (int i = 0; i < audioTrackCount; i++) {
                AudioTrack track = (AudioTrack) Track.read(s);
                // Entries are added to whatever the map already holds, keyed by the descriptor
                // just read.
                audioTracks.put(track.track, track);
            }

            int subtitleTrackCount = s.readInt();
            for (int i = 0; i < subtitleTrackCount; i++) {
                SubtitleTrack track = (SubtitleTrack) Track.read(s);
                subtitleTracks.put(track.track, track);
            }
        }
    }

    @Override
    protected final void writeFields(DataOutputStream s) throws IOException {
        // Always writes the track-based layout read by the version 5+ branch of readFields, in the
        // same order.
        s.writeUTF(rootUrl.toString());

        videoTrack.write(s);

        s.writeInt(audioTracks.size());
        // Order follows the map's iteration order, which is harmless because readFields re-keys
        // each track by its descriptor.
        for (Track track : audioTracks.values()) {
            track.write(s);
        }

        s.writeInt(subtitleTracks.size());
        for (Track track : subtitleTracks.values()) {
            track.write(s);
        }
    }

    /**
     *
     * @return whether this content has been downloaded in its entirety
     */
    public boolean isComplete() {
        return videoTrack.isComplete();
    }

    /**
     *
     * @return the entire duration of the entire content
     */
    public float getTotalDuration() {
        return videoTrack.getTotalDuration();
    }

    /**
     *
     * @return the number of entries listed in the mani file (downloaded or not)
     */
    public int getSegmentCount() {
        // Counts every listed segment, cached or not; it returns 0 when the track has no segment
        // list yet.
        return videoTrack.getSegments().size();
    }

    public static final class Segment {
        /**
         * Shared scratch buffer for skipping. The 8 bytes read into it per segment are the int 0
         * and int 8 that Track.write puts before each segment, and their values are never checked.
         */
        private static byte[] header = new byte[8];

        public  Track track;
        public  String name;
        /**
         * -1 marks duration and index as unset until read or a caller fills them.
         */
        public  float duration = -1f;
        public  int index = -1;
        public  boolean cached;
        /**
         * Starts as a mutable list that read appends to; legacy migration replaces it with an
         * immutable empty list.
         */
        public  List<PartTarget> parts = new LinkedList<PartTarget>();

        public Segment(Track aTrack) {
            track = aTrack;
        }

        /**
         * Reads name, duration, index, cached flag and a counted list of parts, binding each part
         * back to this segment. The owning track is passed in because the stream does not store
         * it.
         */
        public static Segment read(Track track, DataInputStream s) throws IOException {
            s.readFully(header, 0, 8);
            Segment result = new Segment(track);

            result.name = s.readUTF();
            result.duration = s.readFloat();
            result.index = s.readInt();
            result.cached = s.readBoolean();

            int partCount = s.readInt();
            for (int i = 0; i < partCount; i++) {
                PartTarget part = PartTarget.read(result, s);
                result.parts.add(part);
            }

            return result;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Segment)) return false;

            Segment segment = (Segment) o;

            if (cached != segment.cached) return false;
            if (Float.compare(segment.duration, duration) != 0) return false;
            if (index != segment.index) return false;
            if (name != null ? !name.equals(segment.name) : segment.name != null) return false;
            if (parts != null ? !parts.equals(segment.parts) : segment.parts != null) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = name != null ? name.hashCode() : 0;
            result = 31 * result + (parts != null ? parts.hashCode() : 0);
            result = 31 * result + (duration != +0.0f ? Float.floatToIntBits(duration) : 0);
            result = 31 * result + index;
            result = 31 * result + (cached ? 1 : 0);
            return result;
        }
    }

    public enum PartTargetType {
        HTTP,
        BASIC
    }

    public static class PartTarget {
        /**
         * write concatenates this with target, and reading version 6+ splits at character 65, so
         * both fields come back intact only when cacheName has exactly 65 characters.
         */
        public String cacheName;

        public String target;

        /**
         * Private, but read reassigns it after construction, and read sets version through the
         * constructors.
         */
        private CachedMediaInfo.PartTargetType type;
        private int version;

        public Segment segment;

        /**
         * Lets subclasses such as HttpPartTarget pass both their type and a stored version.
         */
        public PartTarget(CachedMediaInfo.PartTargetType aType, int aVersion) {
            this(aType);
            version = aVersion;
        }

        private PartTarget(CachedMediaInfo.PartTargetType aType) {
            type = aType;
            version = 8;
        }

        /**
         * Used by read for BASIC entries so the stored version, not the current one, decides the
         * layout.
         */
        private PartTarget(int aVersion) {
            type = CachedMediaInfo.PartTargetType.BASIC;
            version = aVersion;
        }

        public PartTarget() {
            type = CachedMediaInfo.PartTargetType.BASIC;
            version = 8;

        }

        protected final int getVersion() {
            return version;
        }

        /**
         * Layout: type ordinal, then 8 as the version whatever the version field holds, then
         * cacheName and target as one UTF string, then subclass extras.
         */
        public final void write(DataOutputStream stream) throws IOException {
            stream.writeInt(type.ordinal());
            stream.writeInt(8);
            // A null field is appended as the text "null" by string concatenation.
            stream.writeUTF(cacheName + target);

            writeExtra(stream);
        }

        public static PartTarget read(Segment segment, DataInputStream stream) throws IOException {
            // An ordinal outside PartTargetType throws ArrayIndexOutOfBoundsException here, before
            // the switch is reached.
            PartTargetType type = PartTargetType.values()[stream.readInt()];
            int version = stream.readInt();

            PartTarget result;
            switch (type) {
                case HTTP:
                    result = new HttpPartTarget(version);
                    break;
                case BASIC:
                    result = new PartTarget(version);
                    break;
                default:
                    throw new DRMAgentException("Unhandled cached media infor part type: " + type, DRMError.CACHE_CONSISTENCY_ERROR);
            }
            // The segment is not in the stream; it is restored from the caller.
            result.segment = segment;
            result.type = type;

            // Before version 6 the two names are separate UTF strings. From 6 on they are one
            // string split at a fixed offset, so a 70-character string gives a 65-character
            // cacheName and a 5-character target. A string shorter than 65 makes substring throw
            // StringIndexOutOfBoundsException.
            if (result.version < 6) {
                result.cacheName = stream.readUTF();
                result.target = stream.readUTF();
            } else {
                String cacheTarget = stream.readUTF();
                int splitLocation = 65;
                result.cacheName = cacheTarget.substring(0, splitLocation);
                result.target = cacheTarget.substring(splitLocation);
            }

            // Extras follow the names in both read and write, so readExtra must consume exactly
            // what writeExtra produced.
            result.readExtra(stream);

            return result;
        }

        /**
         * Empty for BASIC targets, which store nothing beyond the names.
         */
        protected void readExtra(DataInputStream stream) throws IOException {
        }

        protected void writeExtra(DataOutputStream stream) throws IOException {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PartTarget)) return false;

            PartTarget that = (PartTarget) o;

            if (version != that.version)
                return false;
            if (cacheName != null ? !cacheName.equals(that.cacheName) : that.cacheName != null)
                return false;
            if (type != that.type)
                return false;
            // Segments are compared by index only. A full Segment.equals would compare its parts,
            // which include this target, and recurse without end.
            if (segment != null ? that.segment == null || segment.index != that.segment.index : that.segment != null)
                return false;
            if (target != null ? !target.equals(that.target) : that.target != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Leaves out the segment, which stays consistent with equals because equal targets may
            // refer to different Segment objects.
            int result = type != null ? type.hashCode() : 0;
            result = 31 * result + version;
            result = 31 * result + (cacheName != null ? cacheName.hashCode() : 0);
            result = 31 * result + (target != null ? target.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            return "CachedMediaInfoPartTarget{" +
                    "mCachedMediaInfoPartTargetType=" + type +
                    ", mVersion=" + version +
                    ", mCacheName='" + cacheName + '\'' +
                    ", mTarget='" + target + '\'' +
                    '}';
        }
    }

    /**
     * Part target of HTTP type, with an offset and a length.
     */
    public static final class HttpPartTarget extends PartTarget {
        /**
         * offset and length stay 0 by default. An invalid pair is written as a lone false flag and
         * reads back as 0 and 0.
         */
        public int offset;

        public int length;

        public HttpPartTarget() {
            super(CachedMediaInfo.PartTargetType.HTTP, 8);
        }

        public HttpPartTarget(int version) {
            super(CachedMediaInfo.PartTargetType.HTTP, version);
        }

        public final boolean isValid() {
            // For example, offset 0 and length 1 is valid, while offset 10 and length 0, or any
            // negative offset, is not.
            return (length > 0 && offset >= 0);
        }

        @Override
        protected final void writeExtra(DataOutputStream s) throws IOException {
            final boolean isValid = isValid();
            // From version 6 the flag says whether the two ints follow, so invalid ranges cost one
            // byte.
            s.writeBoolean(isValid);
            if (isValid) {
                s.writeInt(offset);
                s.writeInt(length);
            }
        }

        @Override
        protected final void readExtra(DataInputStream s) throws IOException {
            if (getVersion() < 6) {
                // Versions before 6 have no isValid flag
                offset = s.readInt();
                length = s.readInt();
            } else if (s.readBoolean()) {
                offset = s.readInt();
                length = s.readInt();
            }
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            // Equality and hash use offset and length only, not the fields PartTarget compares.
            if (!(o instanceof HttpPartTarget)) return false;

            HttpPartTarget that = (HttpPartTarget) o;

            if (offset != that.offset) return false;
            return length == that.length;

        }

        @Override
        public final int hashCode() {
            int result = offset;
            result = 31 * result + length;
            return result;
        }

        @Override
        public final String toString() {
            return "CachedMediaInfoPartTargetHttp{" +
                    "mIndex=" + offset +
                    ", mLength=" + length +
                    "} " + super.toString();
        }
    }

    /**
     * Base for the three track kinds. It owns the ordered segment list and the shared stream
     * framing, while subclasses supply their descriptor fields through readFields and writeFields.
     */
    public static abstract class Track {
        /**
         * The stored version, kept so subclass readFields can skip fields that older records lack;
         * write always stamps 8.
         */
        protected  int version;
        /**
         * May stay null until first requested or added. write encodes null as a count of 0, and
         * read leaves the list null for a count of 0, so null survives a round trip.
         */
        private  List<Segment> segments;
        private  TrackType type;

        /**
         *
         * @param aType media stream type (audio, video, subtitles)
         * @param aVersion version at which this Track should operate
         */
        public Track(TrackType aType, int aVersion) {
            version = aVersion;
            type = aType;
        }

        public final TrackType getType() {
            return type;
        }

        /**
         * List of the known and downloaded segments of the track.
         * @return set of segments
         */
        public final List<Segment> getSegments() {
            // Creates the list on first use, so callers never see null.
            if (segments == null) {
                segments = new LinkedList<CachedMediaInfo.Segment>();
            }
            return segments;
        }

        public final void addSegment(Segment segment) {
            if (segments == null) {
                segments = new LinkedList<CachedMediaInfo.Segment>();
            }

            segments.add(segment);
        }

        /**
         * Layout: type ordinal, version 8, segment count, then for each segment a fixed 0 and 8
         * followed by its fields and parts, then subclass fields. The 0 and 8 are the 8 bytes
         * Segment.read skips.
         */
        final void write(DataOutputStream s) throws IOException {
            s.writeInt(type.ordinal());
            s.writeInt(8);

            if (segments != null) {
                s.writeInt(segments.size());
                for (Segment segment : segments) {
                    s.writeInt(0);
                    s.writeInt(8); // Version
                    s.writeUTF(segment.name);
                    s.writeFloat(segment.duration);
                    s.writeInt(segment.index);
                    s.writeBoolean(segment.cached);

                    s.writeInt(segment.parts.size());
                    // Write out the parts
                    for (PartTarget part : segment.parts) {
                        part.write(s);
                    }

                    // Checked after each segment so a long write stops between segments once the
                    // thread is interrupted; isInterrupted leaves the interrupt flag set.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new DRMAgentException("Interrupted while writing out cached media info parts", DRMError.INTERRUPTED);
                    }
                }
            } else {
                s.writeInt(0);
            }

            writeFields(s);
        }

        static Track read(DataInputStream s) throws IOException {
            // Reads the same framing. It creates the subclass from the type ordinal and passes the
            // stored version so that subclass can skip fields the record lacks.
            CachedMediaInfo.TrackType type = CachedMediaInfo.TrackType.values()[s.readInt()];
            int version = s.readInt();
            Track result;

            switch (type) {
                case AUDIO:
                    result = new AudioTrack(version);
                    break;
                case VIDEO:
                    result = new VideoTrack(version);
                    break;
                case SUBTITLE:
                    result = new SubtitleTrack(version);
                    break;
                default:
                    throw new DRMAgentException("Unhandled cached media info track type: " + type);
            }

            int segmentCount = s.readInt();
            List<Segment> segments = null;
            // A zero count leaves the list null; getSegments and addSegment create it later.
            if (segmentCount > 0) {
                segments = new LinkedList<Segment>();

                for (int i = 0; i < segmentCount; i++) {
                    Segment segment = Segment.read(result, s);
                    segments.add(segment);
                }
            }
            result.segments = segments;

            // Subclass fields follow the segments in the stream, so they are read last.
            result.readFields(s);

            return result;
        }

        protected abstract void readFields(DataInputStream s) throws IOException;

        protected abstract void writeFields(DataOutputStream s) throws IOException;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Track)) return false;

            Track track = (Track) o;

            if (version != track.version)
                return false;
            if (segments != null ? !segments.equals(track.segments) : track.segments != null)
                return false;

            return type == track.type;

        }

        @Override
        public int hashCode() {
            int result = version;
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (segments != null ? segments.hashCode() : 0);
            return result;
        }
    }

    public static final class AudioTrack extends Track {
        /**
         * The int constructor leaves this null until readFields builds a new descriptor from the
         * stream.
         */
        private  DRMContent.AudioTrack track;

        /**
         * Creates an audio track entry for the provided audio track at the current version.
         *
         * @param aTrack the track, containing the audio codec, language and any other metadata
         */
        public AudioTrack(DRMContent.AudioTrack aTrack) {
            this(8);
            this.track = aTrack;
        }

        /**
         * Creates an AudioTrack at the specific version.
         * @param aVersion the version at which this should operate
         */
        public AudioTrack(int aVersion) {
            super(TrackType.AUDIO, aVersion);
        }

        public final DRMContent.AudioTrack getTrack() {
            return track;
        }

        @Override
        protected final void readFields(DataInputStream s) throws IOException {
            // Layout: language presence flag and language, name, codec ordinal, then from version
            // 8 a counted list of metadata key/value pairs. Older records get an empty immutable
            // map.
            String language = (s.readBoolean()) ? s.readUTF() : null;
            String name = s.readUTF();
            DRMContent.AudioCodec audioCodec = DRMContent.AudioCodec.values()[s.readInt()];

            Map<String, String> metaData = Collections.emptyMap();
            if (version >= 8) {
                metaData = new HashMap<String, String>();

                int pairCount = s.readInt();
                for (int i = 0; i < pairCount; i++) {
                    String key = s.readUTF();
                    String value = s.readUTF();

                    metaData.put(key, value);
                }
            }

            track = new DRMContent.AudioTrack(language, name, Collections.emptyList(), metaData);
            // The codec is not a constructor argument, so it is set on the descriptor after
            // creation.
            track.audioCodec = audioCodec;
        }

        @Override
        protected final void writeFields(DataOutputStream s) throws IOException {
            // Mirrors readFields. The metadata count is always written, which matches the version
            // 8 that Track.write stamps.
            s.writeBoolean(track.language != null);
            if (track.language != null) {
                s.writeUTF(track.language);
            }
            s.writeUTF(track.name);
            s.writeInt(track.audioCodec.ordinal());

            s.writeInt(track.metaData.size());
            for (Map.Entry<String, String> pair : track.getMetaData().entrySet()) {
                s.writeUTF(pair.getKey());
                s.writeUTF(pair.getValue());
            }
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AudioTrack)) return false;
            // super checks version, type and segments before the descriptor is compared.
            if (!super.equals(o)) return false;

            AudioTrack that = (AudioTrack) o;

            if (track != null ? !track.equals(that.track) : that.track != null) return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (track != null ? track.hashCode() : 0);
            return result;
        }

    }

    public static final class SubtitleTrack extends Track {
        private DRMContent.SubtitleTrack track;

        public SubtitleTrack(int aVersion) {
            super(TrackType.SUBTITLE, aVersion);
        }

        public SubtitleTrack(DRMContent.SubtitleTrack aTrack) {
            super(TrackType.SUBTITLE, 8);
            track = aTrack;
        }

        public final DRMContent.SubtitleTrack getTrack() {
            return track;
        }

        @Override
        protected final void readFields(DataInputStream s) throws IOException {
            // Unlike audio, the name comes before the language here, and writeFields keeps the
            // same order.
            String name = s.readUTF();
            String lang = (s.readBoolean()) ? s.readUTF() : null;
            // Records before version 7 have no type field and get ordinal 0, the first
            // SubtitleTrackType.
            int trackType = (version < 7) ? 0 : s.readInt();

            Map<String, String> metaData = Collections.emptyMap();
            if (version >= 8) {
                metaData = new HashMap<String, String>();

                int pairCount = s.readInt();
                for (int i = 0; i < pairCount; i++) {
                    String key = s.readUTF();
                    String value = s.readUTF();

                    metaData.put(key, value);
                }
            }

            // FourCC is not stored, so every descriptor read back gets UNKNOWN.
            track = new DRMContent.SubtitleTrack(lang, name, DRMContent.SubtitleTrackType.values()[trackType], metaData, DRMContent.FourCC.UNKNOWN);
        }

        @Override
        protected final void writeFields(DataOutputStream s) throws IOException {
            s.writeUTF(track.name);
            s.writeBoolean(track.language != null);
            if (track.language != null) {
                s.writeUTF(track.language);
            }
            s.writeInt(track.type.ordinal());

            s.writeInt(track.metaData.size());
            for (Map.Entry<String, String> pair : track.metaData.entrySet()) {
                s.writeUTF(pair.getKey());
                s.writeUTF(pair.getValue());
            }
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubtitleTrack)) return false;
            if (!super.equals(o)) return false;

            SubtitleTrack that = (SubtitleTrack) o;

            return !(track != null ? !track.equals(that.track) : that.track != null);

        }

        @Override
        public final int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (track != null ? track.hashCode() : 0);
            return result;
        }

    }

    public static final class VideoTrack extends Track {
        /**
         * 0 means not known yet; getTotalDuration then derives it from the segment durations.
         */
        private float totalDuration;

        private DRMContent.VideoQualityLevel qualityLevel;

        public final DRMContent.VideoQualityLevel getQualityLevel() {
            return qualityLevel;
        }

        public VideoTrack(int version) {
            super(TrackType.VIDEO, version);
        }

        public VideoTrack(DRMContent.VideoQualityLevel qualityLevel, float totalDuration) {
            this(8);
            this.qualityLevel = qualityLevel;
            this.totalDuration = totalDuration;
        }

        @Override
        protected final void writeFields(DataOutputStream s) throws IOException {
            // readFields reads these in the same order; changing either side breaks the other.
            s.writeInt(qualityLevel.videoCodec.ordinal());
            s.writeInt(qualityLevel.videoProfile.ordinal());
            s.writeInt(qualityLevel.videoProfileLevel.ordinal());
            s.writeInt(qualityLevel.bitRate);
            s.writeInt(qualityLevel.width);
            s.writeInt(qualityLevel.height);
            s.writeFloat(totalDuration);

            s.writeInt(qualityLevel.metaData.size());
            for (Map.Entry<String, String> pair : qualityLevel.metaData.entrySet()) {
                s.writeUTF(pair.getKey());
                s.writeUTF(pair.getValue());
            }
        }

        @Override
        protected final void readFields(DataInputStream s) throws IOException {
            DRMContent.VideoCodec videoCodec = DRMContent.VideoCodec.values()[s.readInt()];
            DRMContent.VideoProfile videoProfile = DRMContent.VideoProfile.values()[s.readInt()];
            DRMContent.VideoProfileLevel videoProfileLevel = DRMContent.VideoProfileLevel.values()[s.readInt()];
            int bitrate = s.readInt();
            int width = s.readInt(), height = s.readInt();
            totalDuration = s.readFloat();

            Map<String, String> metaData = Collections.emptyMap();
            if (version >= 8) {
                metaData = new HashMap<String, String>();

                int pairCount = s.readInt();
                for (int i = 0; i < pairCount; i++) {
                    String key = s.readUTF();
                    String value = s.readUTF();

                    metaData.put(key, value);
                }
            }

            qualityLevel = new DRMContent.VideoQualityLevel(videoCodec, videoProfile, videoProfileLevel, bitrate, width, height, metaData);
        }

        public final float getTotalDuration() {
            // For example, segments of 6, 6 and 4 give 16, which is stored for later calls. If the
            // sum is 0 it is recomputed on every call, and a segment left at the default -1 lowers
            // the sum.
            if (totalDuration == 0) {
                float offsetSum = 0;
                for (Segment segment : getSegments()) {
                    offsetSum += segment.duration;
                }
                totalDuration = offsetSum;
            }

            return totalDuration;
        }

        /**
         *
         * @return the number of currently downloaded segments which are available for playback
         */
        public final int getCachedSegmentCount() {
            // Requires at least one segment, because isLastCached reads the last element. If the
            // last segment is cached, all are counted; if the first is not, the result is 0.
            // Otherwise trailing uncached segments are dropped: flags true, true, false, false
            // give 4 - 2 = 2.
            List<Segment> segments = getSegments();
            int result = segments.size();

            if (!isLastCached(segments)) {
                if (segments.get(0).cached) {
                    ListIterator<Segment> iter = segments.listIterator(segments.size());
                    while (iter.hasPrevious()) {
                        if (!iter.previous().cached) {
                            result -= 1;
                        } else {
                            break;
                        }
                    }
                } else {
                    result = 0;
                }
            }

            return result;
        }

        /**
         *
         * @return the total duration of currently downloaded segments available for playback
         */
        public final float getCachedDuration() {
            List<Segment> segments = getSegments();
            // Same rules applied to time: durations 4, 4, 4 with flags true, true, false give 12 -
            // 4 = 8.
            float result = getTotalDuration();

            if (!isLastCached(segments)) {
                if (segments.get(0).cached) {
                    ListIterator<Segment> iter = segments.listIterator(segments.size());
                    while (iter.hasPrevious()) {
                        Segment segment = iter.previous();
                        if (!segment.cached) {
                            result -= segment.duration;
                        } else {
                            break;
                        }
                    }
                } else {
                    result = 0;
                }
            }

            return result;
        }

        /**
         *
         * @return whether the whole set segments are downloaded
         */
        public final boolean isComplete() {
            // Only the last segment's cached flag is checked.
            return isLastCached(getSegments());
        }

        private static boolean isLastCached(List<Segment> segments) {
            // On an empty list this calls get(-1), which throws IndexOutOfBoundsException.
            return segments.get(segments.size() - 1).cached;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VideoTrack)) return false;
            if (!super.equals(o)) return false;

            VideoTrack that = (VideoTrack) o;

            if (Float.compare(that.totalDuration, totalDuration) != 0) return false;
            if (qualityLevel != null ? !qualityLevel.equals(that.qualityLevel) : that.qualityLevel != null)
                return false;

            return true;
        }

        @Override
        public final int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (qualityLevel != null ? qualityLevel.hashCode() : 0);
            result = 31 * result + (totalDuration != +0.0f ? Float.floatToIntBits(totalDuration) : 0);
            return result;
        }

        @Override
        public final String toString() {
            return "CachedMediaInfoVideoTrack{" +
                    "mTotalDuration=" + totalDuration +
                    ", mVideoQualityLevel=" + qualityLevel +
                    "} " + super.toString();
        }
    }

    @Override
    public final String toString() {
        return "CachedMediaInfo{" +
                "mRootURL=" + rootUrl +
                ", mCachedAudioTracks=" + audioTracks +
                ", mCachedSubtitleTracks=" + subtitleTracks +
                ", mCachedVideoTrack=" + videoTrack +
                "} " + super.toString();
    }

    @Override
    public  final boolean isNativeEnabled() {
        // Reads the global ENABLED flag from NativeSettings, so every instance gives the same
        // answer.
        return (Boolean) NativeSettings.get(NativeSettings.Key.Flag.ENABLED);
    }

    @Override
    public final boolean isCacheable() {
        return true;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CachedMediaInfo)) return false;
        if (!super.equals(o)) return false;

        CachedMediaInfo that = (CachedMediaInfo) o;

        // The maps compare entry by entry, so their insertion order does not affect equality.
        if (audioTracks != null ? !audioTracks.equals(that.audioTracks) : that.audioTracks != null)
            return false;
        if (subtitleTracks != null ? !subtitleTracks.equals(that.subtitleTracks) : that.subtitleTracks != null)
            return false;
        if (videoTrack != null ? !videoTrack.equals(that.videoTrack) : that.videoTrack != null)
            return false;
        if (rootUrl != null ? !rootUrl.equals(that.rootUrl) : that.rootUrl != null) return false;

        return true;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (rootUrl != null ? rootUrl.hashCode() : 0);
        result = 31 * result + (audioTracks != null ? audioTracks.hashCode() : 0);
        result = 31 * result + (subtitleTracks != null ? subtitleTracks.hashCode() : 0);
        result = 31 * result + (videoTrack != null ? videoTrack.hashCode() : 0);
        return result;
    }
}
