/*
 * Holds one DASH representation's attributes and its ordered chunk list, carrying chunks over from
 * a same-named representation in a previous map. addChunk reuses a previous chunk with equal start
 * and length, otherwise numbers a new chunk after the last. Its first call also prepends
 * contiguous cached earlier chunks. Because searchIndex only moves forward, reuse works only when
 * chunks are added in ascending start order. release frees chunk data up to a time in seconds, and
 * toVideoQualityLevel turns MIME type and codec strings into a VideoQualityLevel.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.dash;

import com.obmelia.drmagent.v2.DRMContent.VideoProfile;
import com.obmelia.drmagent.v2.DRMContent.VideoProfileLevel;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DashRepresentation {


    /**
     * Matches avc1 or avc2 followed by six hex digits, capturing the first pair and the last pair;
     * for "avc1.64001F" group 1 is 0x64 = 100 (high profile) and group 2 is 0x1F = 31 (level 3.1).
     */
    private static final Pattern AVC_CODEC_PATTERN = Pattern.compile("avc[12]\\.(\\p{XDigit}{2})\\p{XDigit}{2}(\\p{XDigit}{2})");
    /**
     * Position in previousChunks kept across addChunk calls, so each call resumes where the last
     * one stopped.
     */
    private int searchIndex;
    /**
     * Index of the first chunk whose data has not been released yet.
     */
    private int chunkIndex;
    public static final List<String> VIDEO_MIME_TYPES = Arrays.asList(new String[]{"video/mp4", "video/webm"});
    public static final List<String> AUDIO_MIME_TYPES = Arrays.asList(new String[]{"audio/mp4", "audio/webm"});
    String language;
    boolean active;
    RangedUrl initialization;
    int width;
    int height;
    int bitRate;
    /**
     * Ticks per second; chunk start and length are divided by it to get seconds.
     */
    int timescale;
    String codecs;
    String mimeType;
    String name;
    List<DashChunk> chunks = new ArrayList();
    /**
     * Set to null once addChunk has reached the last previous chunk, after which no more reuse is
     * attempted.
     */
    private List<DashChunk> previousChunks;
    /**
     * Carried over from the previous representation and freed only by a release with a negative
     * time.
     */
    Chunk indexChunk;


    DashRepresentation(String name, Map<String, DashRepresentation> previousRepresentations) {
        this.name = name;
        if (previousRepresentations != null) {
            DashRepresentation previousRepresentation = previousRepresentations.get(this.name);
            if (previousRepresentation != null) {
                this.previousChunks = previousRepresentation.chunks;
                this.indexChunk = previousRepresentation.indexChunk;
            }
        }

    }

    // Releases the data of all chunks ending at or before the given time; a negative time releases everything
    public final void release(double time) {
        // A negative time restarts from the first chunk so every chunk is freed.
        if (time < 0.0D) {
            this.chunkIndex = 0;
        }

        while (this.chunkIndex < this.chunks.size()) {
            DashChunk chunk = this.chunks.get(this.chunkIndex);
            // With timescale 1000, a chunk at 4000 of length 2000 ends at 6.0 s, so release(6.0)
            // frees it while release(5.9) stops before it.
            if (time >= 0.0D && (double) (chunk.start + chunk.length) / (double) this.timescale > time) {
                break;
            }

            chunk.storeData(null);
            ++this.chunkIndex;
        }

        if (time < 0.0D) {
            if (this.indexChunk != null) {
                this.indexChunk.storeData(null);
            }

            // Reset after a full release so a later call starts from the beginning again.
            this.chunkIndex = 0;
        }

    }

    public final void addChunk(long start, long length, RangedUrl url) {
        DashChunk chunk = null;
        if (this.previousChunks != null) {
            // Skips previous chunks that start earlier; a match has an equal start, so the loop
            // stops on it without advancing and searchIndex points at the reused chunk.
            while (this.searchIndex < this.previousChunks.size()) {
                DashChunk previousChunk = this.previousChunks.get(this.searchIndex);
                if (previousChunk.start == start && previousChunk.length == length) {
                    chunk = previousChunk;
                }

                if (previousChunk.start >= start) {
                    break;
                }

                ++this.searchIndex;
            }
        }

        if (chunk == null) {
            chunk = new DashChunk(url, start, length, (long) this.timescale);
            if (!this.chunks.isEmpty()) {
                // Continues numbering; if the previous list ended at sequence 41, the first new
                // chunk gets 42.
                chunk._sequence = this.chunks.get(this.chunks.size() - 1)._sequence + 1;
            } else if (this.previousChunks != null && !this.previousChunks.isEmpty()) {
                chunk._sequence = this.previousChunks.get(this.previousChunks.size() - 1)._sequence + 1;
            }
        }

        if (this.previousChunks != null && !this.previousChunks.isEmpty()) {
            if (this.chunks.isEmpty()) {
                // Prepend the cached previous chunks that directly precede the first chunk
                long expectedStart = chunk.start;

                // Walks back from the entry before searchIndex; with a first chunk at 6000, a
                // cached previous chunk at 4000 of length 2000 ends exactly there, is prepended,
                // and the expected start becomes 4000, stopping at the first gap or uncached
                // chunk.
                for (int i = this.searchIndex - 1; i >= 0; --i) {
                    DashChunk previousChunk = this.previousChunks.get(i);
                    if (previousChunk.start + previousChunk.length != expectedStart || !previousChunk.isCached()) {
                        break;
                    }

                    this.chunks.add(0, previousChunk);
                    expectedStart = previousChunk.start;
                }
            }

            DashChunk lastPreviousChunk = this.previousChunks.get(this.previousChunks.size() - 1);
            // Once the new start reaches the last previous chunk's start, no later chunk can match
            // any previous one.
            if (lastPreviousChunk.start <= start) {
                this.previousChunks = null;
            }
        }

        this.chunks.add(chunk);
    }

    /**
     * Returns null for non-video MIME types, null codecs, or codecs that neither match the AVC
     * pattern nor equal "vp9"; "vp9" and unlisted AVC values keep UNKNOWN profile and level.
     */
    final VideoQualityLevel toVideoQualityLevel() {
        VideoQualityLevel qualityLevel;
        if (VIDEO_MIME_TYPES.contains(this.mimeType) && this.codecs != null) {
            VideoProfile profile = VideoProfile.UNKNOWN;
            VideoProfileLevel profileLevel = VideoProfileLevel.UNKNOWN;
            Matcher codecMatcher = AVC_CODEC_PATTERN.matcher(this.codecs);
            if (codecMatcher.matches()) {
                switch (Integer.parseInt(codecMatcher.group(1), 16)) {
                    case 66:
                        profile = VideoProfile.H264_BASE_PROFILE;
                        break;
                    case 77:
                        profile = VideoProfile.H264_MAIN_PROFILE;
                        break;
                    case 88:
                        profile = VideoProfile.H264_EXTENDED_PROFILE;
                        break;
                    case 100:
                        profile = VideoProfile.H264_HIGH_PROFILE;
                }

                switch (Integer.parseInt(codecMatcher.group(2), 16)) {
                    case 10:
                        profileLevel = VideoProfileLevel.ONE;
                        break;
                    case 11:
                        profileLevel = VideoProfileLevel.ONE_DOT_ONE;
                        break;
                    case 12:
                        profileLevel = VideoProfileLevel.ONE_DOT_TWO;
                        break;
                    case 13:
                        profileLevel = VideoProfileLevel.ONE_DOT_THREE;
                        break;
                    case 20:
                        profileLevel = VideoProfileLevel.TWO;
                        break;
                    case 21:
                        profileLevel = VideoProfileLevel.TWO_DOT_ONE;
                        break;
                    case 22:
                        profileLevel = VideoProfileLevel.TWO_DOT_TWO;
                        break;
                    case 30:
                        profileLevel = VideoProfileLevel.THREE;
                        break;
                    case 31:
                        profileLevel = VideoProfileLevel.THREE_DOT_ONE;
                        break;
                    case 32:
                        profileLevel = VideoProfileLevel.THREE_DOT_TWO;
                        break;
                    case 40:
                        profileLevel = VideoProfileLevel.FOUR;
                        break;
                    case 41:
                        profileLevel = VideoProfileLevel.FOUR_DOT_ONE;
                        break;
                    case 42:
                        profileLevel = VideoProfileLevel.FOUR_DOT_TWO;
                        break;
                    case 50:
                        profileLevel = VideoProfileLevel.FIVE;
                        break;
                    case 51:
                        profileLevel = VideoProfileLevel.FIVE_DOT_ONE;
                }
            } else if (!this.codecs.equals("vp9")) {
                return null;
            }

            qualityLevel = new VideoQualityLevel(profile, profileLevel, this.bitRate, this.width, this.height, Collections.emptyMap());
        } else {
            qualityLevel = null;
        }

        return qualityLevel;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * start and length are in timescale ticks, while startTime and duration are the same values in
     * seconds.
     */
    public static final class DashChunk extends Chunk {

        public long start;
        public long length;
        public double startTime;
        public double duration;

        /**
         * The duration argument is stored as length; with timescale 90000, start 90000 and
         * duration 180000 give startTime 1.0 and duration 2.0.
         */
        public DashChunk(RangedUrl rangedUrl, long start, long duration, long timescale) {
            super(rangedUrl);
            this.start = start;
            this.length = duration;
            this.startTime = (double) start / (double) timescale;
            this.duration = (double) duration / (double) timescale;
        }


    }
}
