package com.obmelia.drmagent.v2;

import android.content.Context;

import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a piece of content that is protected by a DRM.
 * <p>
 * The content is protected by a specific {@link DRMScheme}. A license may be
 * needed before the content can be opened. This process is referred to as
 * License Acquisition.
 * <p>
 * See also {@link DRMContentState} for the state of DRM content.
 */
public interface DRMContent {

    /**
     * The type of subtitle track.
     */
    public enum SubtitleTrackType {
        /**
         * UNKNOWN is a real constant here, but SubtitleTrack.type has no default, so a track built
         * with the no-arg constructor holds null, not UNKNOWN.
         */
        UNKNOWN,
        SUBTITLE,
        CLOSED_CAPTIONS
    }

    /**
     * The Four Character Code of a subtitle format.
     */
    public enum FourCC {
        /**
         * SubtitleTrack starts with UNKNOWN for this field. The full constructor can still store
         * null, and equals and hashCode accept null.
         */
        UNKNOWN,
        TTML,
        DFXP,
        SUB,
        SRT,
        VTT
    }

    /**
     * The profile for the video encoding.
     */
    public enum VideoProfile {
        /**
         * AUDIO_ONLY marks a level with no video, as audioOnlyVideoQualityLevel does. UNKNOWN,
         * NONE and AUDIO_ONLY are three different values, so a test for "no video profile" must
         * name the one it means.
         */
        UNKNOWN,
        AUDIO_ONLY,
        H264_MAIN_PROFILE,
        H264_EXTENDED_PROFILE,
        H264_HIGH_PROFILE,
        H264_BASE_PROFILE,
        NONE
    }

    /**
     * The profile-level for the video encoding.
     */
    public enum VideoProfileLevel {
        /**
         * UNKNOWN is the field default in VideoQualityLevel. NONE is paired with AUDIO_ONLY in
         * audioOnlyVideoQualityLevel, so NONE and UNKNOWN are kept apart.
         */
        UNKNOWN,
        ONE,
        ONE_DOT_ONE,
        ONE_DOT_TWO,
        ONE_DOT_THREE,
        TWO,
        TWO_DOT_ONE,
        TWO_DOT_TWO,
        THREE,
        THREE_DOT_ONE,
        THREE_DOT_TWO,
        FOUR,
        FOUR_DOT_ONE,
        FOUR_DOT_TWO,
        FIVE,
        FIVE_DOT_ONE,
        NONE
    }

    /**
     * The codec for the audio
     */
    public enum AudioCodec {
        /**
         * UNKNOWN, MIXED and NONE are not codecs. UNKNOWN is the default for both AudioTrack and
         * AudioQualityLevel.
         */
        UNKNOWN,
        MP3,
        AAC_LC,
        HE_AAC,
        WMA,
        MIXED,
        NONE,
        DTSE,
        AC3,
        EC3
    }

    /**
     * The codec for the video.
     */
    public enum VideoCodec {
        UNKNOWN,
        H264,
        VC1,
        H265,
        NONE
    }

    /**
     * Describes a video quality level of the content.
     */
    public class VideoQualityLevel implements Serializable {

        /**
         * the video profile
         */
        public VideoProfile videoProfile = VideoProfile.UNKNOWN;
        /**
         * the video profile-level
         */
        public VideoProfileLevel videoProfileLevel = VideoProfileLevel.UNKNOWN;
        /**
         * the video codec
         */
        public VideoCodec videoCodec = VideoCodec.UNKNOWN;
        /**
         * the bitrate
         */
        public int bitRate;
        /**
         * the width
         */
        public int width;
        /**
         * the height
         */
        public int height;
        /**
         * placeholder for SDK internal metada.
         */
        public Map<String, String> metaData;
        /**
         * The selectors for this quality level.
         */
        public Map<String, Set<String>> selectors = new HashMap<>();

        /**
         * The maps are stored as given, not copied, so later changes by the caller show through
         * this level. selectors is not set here and keeps its own empty HashMap.
         */
        public VideoQualityLevel(VideoCodec videoCodec, VideoProfile videoProfile, VideoProfileLevel videoProfileLevel,
                                 int bitRate, int width, int height, Map<String, String> metaData) {
            this.videoCodec = videoCodec;
            this.videoProfile = videoProfile;
            this.videoProfileLevel = videoProfileLevel;
            this.bitRate = bitRate;
            this.height = height;
            this.width = width;
            this.metaData = metaData;
        }

        /**
         * This constructor leaves videoCodec at its UNKNOWN default. unknownVideoQualityLevel and
         * audioOnlyVideoQualityLevel are built this way.
         */
        public VideoQualityLevel(VideoProfile videoProfile, VideoProfileLevel videoProfileLevel,
                                 int bitRate, int width, int height, Map<String, String> metaData) {

            this.videoProfile = videoProfile;
            this.videoProfileLevel = videoProfileLevel;
            this.bitRate = bitRate;
            this.height = height;
            this.width = width;
            this.metaData = metaData;
        }

        /**
         * After this constructor the enums are UNKNOWN, the ints are 0, metaData is null and
         * selectors is an empty map.
         */
        public VideoQualityLevel() {
        }

        /**
         * The trailing super.toString() adds Object's class name and identity hash. Two equal
         * levels therefore print differently, so this text must not be used to compare levels.
         */
        @Override
        public String toString() {
            return "VideoQualityLevel{" +
                    "mSelectors=" + selectors +
                    ", mVideoProfile=" + videoProfile +
                    ", mVideoProfileLevel=" + videoProfileLevel +
                    ", mVideoCodec=" + videoCodec +
                    ", mBitRate=" + bitRate +
                    ", mWidth=" + width +
                    ", mHeight=" + height +
                    ", mMetaData=" + metaData +
                    "} " + super.toString();
        }


        /**
         * Every field takes part, including both maps, which are compared by content. A null map
         * and an empty map are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof VideoQualityLevel)) return false;

            VideoQualityLevel that = (VideoQualityLevel) o;

            if (bitRate != that.bitRate) return false;
            if (height != that.height) return false;
            if (width != that.width) return false;
            if (selectors != null ? !selectors.equals(that.selectors) : that.selectors != null)
                return false;
            if (metaData != null ? !metaData.equals(that.metaData) : that.metaData != null)
                return false;
            if (videoCodec != that.videoCodec) return false;
            if (videoProfile != that.videoProfile) return false;
            return videoProfileLevel == that.videoProfileLevel;

        }

        /**
         * This uses the same eight fields as equals. Enum hashCodes are identity hashes and change
         * between runs, so the result must not be persisted. All fields are public and mutable:
         * changing one while the level is a HashMap key or HashSet element makes it unreachable
         * there.
         */
        @Override
        public int hashCode() {
            int result = videoProfile != null ? videoProfile.hashCode() : 0;
            result = 31 * result + (videoProfileLevel != null ? videoProfileLevel.hashCode() : 0);
            result = 31 * result + (videoCodec != null ? videoCodec.hashCode() : 0);
            result = 31 * result + bitRate;
            result = 31 * result + width;
            result = 31 * result + height;
            result = 31 * result + (selectors != null ? selectors.hashCode() : 0);
            result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
            return result;
        }
    }

    /**
     * Describes an audio quality level of the content.
     */
    public class AudioQualityLevel implements Serializable {

        /**
         * the bitrate
         */
        public int bitRate;
        /**
         * the audio codec
         */
        public AudioCodec audioCodec = AudioCodec.UNKNOWN;

        /**
         * audioCodec is not a parameter and stays UNKNOWN.
         */
        public AudioQualityLevel(int bitRate) {
            this.bitRate = bitRate;
        }

        /**
         * audioCodec is left out, so levels that differ only in codec print alike apart from the
         * identity hash.
         */
        @Override
        public String toString() {
            return "AudioQualityLevel{" +
                    "mBitRate=" + bitRate +
                    "} " + super.toString();
        }

        /**
         * Only bitRate decides equality, and audioCodec is ignored. A 128000 AAC_LC level equals a
         * 128000 MP3 level, so contains() or indexOf() on a level list cannot tell them apart.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AudioQualityLevel)) return false;

            AudioQualityLevel that = (AudioQualityLevel) o;

            if (bitRate != that.bitRate) return false;
            return true;

        }

        /**
         * This matches equals: a bitRate of 128000 hashes to 128000, whatever the codec.
         */
        @Override
        public int hashCode() {
            return bitRate;
        }
    }

    /**
     * Describes an audio track of the content.
     */
    public class AudioTrack implements Serializable {

        /**
         * the audio codec
         */
        public AudioCodec audioCodec = AudioCodec.UNKNOWN;
        public String language;
        public String name;
        /**
         * This may be null. Read it through getAudioQualityLevels() to get an empty list instead.
         */
        public List<AudioQualityLevel> qualityLevels;
        public Map<String, String> metaData;

        /**
         * The list and map are stored as given, not copied. audioCodec stays UNKNOWN.
         */
        public AudioTrack(String language, String name,
                          List<AudioQualityLevel> audioQualityLevels, Map<String, String> metaData) {
            this.language = language;
            this.name = name;
            this.qualityLevels = audioQualityLevels;
            this.metaData = metaData;
        }

        /**
         * Every field except audioCodec (UNKNOWN) starts as null.
         */
        public AudioTrack() {

        }

        /**
         * A null field gives the shared immutable empty list, so adding to the result throws
         * UnsupportedOperationException in that case. A non-null field gives the stored list
         * itself.
         */
        public final List<AudioQualityLevel> getAudioQualityLevels() {
            return qualityLevels == null ? Collections.<AudioQualityLevel>emptyList() : qualityLevels;
        }


        /**
         * This follows the same rule as getAudioQualityLevels(): a null field gives an immutable
         * empty map, otherwise the stored map itself.
         */
        public final Map<String, String> getMetaData() {
            return metaData == null ? Collections.<String, String>emptyMap() : metaData;
        }

        @Override
        public String toString() {
            return "AudioTrack{" +
                    "mAudioCodec=" + audioCodec +
                    ", mLanguage='" + language + '\'' +
                    ", mName='" + name + '\'' +
                    ", mAudioQualityLevels=" + qualityLevels +
                    ", mMetaData=" + metaData +
                    "} " + super.toString();
        }

        /**
         * All five fields are compared, and each null-safe. The quality-level lists are compared
         * element by element, and those levels compare only by bitrate.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof AudioTrack)) return false;

            AudioTrack that = (AudioTrack) o;

            if (audioCodec != that.audioCodec) return false;
            if (qualityLevels != null ? !qualityLevels.equals(that.qualityLevels) : that.qualityLevels != null)
                return false;
            if (metaData != null ? !metaData.equals(that.metaData) : that.metaData != null)
                return false;
            if (language != null ? !language.equals(that.language) : that.language != null)
                return false;
            return !(name != null ? !name.equals(that.name) : that.name != null);

        }

        /**
         * This uses the same fields as equals. The fields are public and mutable, so a track must
         * not change while it is used as a hash key.
         */
        @Override
        public int hashCode() {
            int result = language != null ? language.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (audioCodec != null ? audioCodec.hashCode() : 0);
            result = 31 * result + (qualityLevels != null ? qualityLevels.hashCode() : 0);
            result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
            return result;
        }
    }

    /**
     * Hold the information about a subtitle track.
     */
    public class SubtitleTrack implements Serializable {

        public String language;
        public String name;
        /**
         * There is no default: this stays null unless set, unlike fourCC.
         */
        public SubtitleTrackType type;

        public FourCC fourCC = FourCC.UNKNOWN;
        public Map<String, String> metaData;

        public SubtitleTrack() {
        }

        /**
         * The argument order (metaData before fourCC) differs from the field order. A null fourCC
         * replaces the UNKNOWN default.
         */
        public SubtitleTrack(String language, String name, SubtitleTrackType type, Map<String, String> metaData, FourCC fourCC) {
            this.language = language;
            this.name = name;
            this.type = type;
            this.fourCC = fourCC;
            this.metaData = metaData;
        }

        /**
         * There is no super.toString() here, so equal tracks print the same text.
         */
        @Override
        public String toString() {
            return "SubtitleTrack{" +
                    "mLanguage='" + language + '\'' +
                    ", mName='" + name + '\'' +
                    ", mType='" + type + '\'' +
                    ", mFourCC='" + fourCC + '\'' +
                    ", mMetaData=" + metaData +
                    '}';
        }

        /**
         * Equality covers language, name, type, fourCC and metaData, and all are null-safe.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SubtitleTrack)) return false;

            SubtitleTrack that = (SubtitleTrack) o;

            if (language != null ? !language.equals(that.language) : that.language != null)
                return false;
            if (name != null ? !name.equals(that.name) : that.name != null) return false;
            if (type != that.type) return false;
            if (fourCC != that.fourCC) return false;
            return !(metaData != null ? !metaData.equals(that.metaData) : that.metaData != null) && !(fourCC != null ? !fourCC.equals(that.fourCC) : that.fourCC != null);

        }

        /**
         * This uses the same fields as equals. Enum hashes are identity-based, so values differ
         * between runs.
         */
        @Override
        public int hashCode() {
            int result = language != null ? language.hashCode() : 0;
            result = 31 * result + (name != null ? name.hashCode() : 0);
            result = 31 * result + (type != null ? type.hashCode() : 0);
            result = 31 * result + (fourCC != null ? fourCC.hashCode() : 0);
            result = 31 * result + (metaData != null ? metaData.hashCode() : 0);
            return result;
        }

    }

    /**
     * Holds the video quality level, audio tracks, audio quality level and
     * subtitle tracks for a download and play operation.
     */
    public class DownloadAndPlayRequest {
        /**
         * The constructor leaves this null, so the caller sets the video level.
         */
        public VideoQualityLevel videoQualityLevel;
        public List<AudioTrack> audioTracks;
        public AudioQualityLevel audioQualityLevel;
        public List<SubtitleTrack> subtitleTracks;

        public DownloadAndPlayRequest() {
            // Arrays.asList returns a fixed-size list. set() works, but add() and remove() throw
            // UnsupportedOperationException, so to choose several tracks assign a new list. The
            // single element is the shared defaultAudioTrack, whose public fields are seen by
            // every user of the constant.
            audioTracks = Arrays.asList(defaultAudioTrack);
            // This is the shared defaultAudioQualityLevel instance (bitrate 0). Changing its
            // fields changes the constant everywhere.
            audioQualityLevel = defaultAudioQualityLevel;
            // This is a mutable empty list, so subtitle tracks can be added to it directly.
            subtitleTracks = new ArrayList<>();
        }
    }

    /**
     * Video Quality Level with unknown profile and profile-level.
     */
    public final static VideoQualityLevel unknownVideoQualityLevel = new VideoQualityLevel(VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, 0, 0, 0, Collections.<String, String>emptyMap());

    /**
     * Audio Only Video Quality Level.
     */
    public final static VideoQualityLevel audioOnlyVideoQualityLevel = new VideoQualityLevel(VideoProfile.AUDIO_ONLY, VideoProfileLevel.NONE, 0, 0, 0, Collections.<String, String>emptyMap());

    /**
     * Default Audio Quality Level with a bitrate of 0.
     */
    public final static AudioQualityLevel defaultAudioQualityLevel = new AudioQualityLevel(0);

    /**
     * Single audio track.
     */
    public final static AudioTrack singleAudioTrack = new AudioTrack("single", "single", Collections.<AudioQualityLevel>emptyList(), Collections.<String, String>emptyMap());

    /**
     * Default audio track.
     */
    public final static AudioTrack defaultAudioTrack = new AudioTrack("default", "default", Collections.<AudioQualityLevel>emptyList(), Collections.<String, String>emptyMap());

    /**
     * "None" subtitle track.
     */
    public final static SubtitleTrack noneSubtitleTrack = new SubtitleTrack("none", "none", SubtitleTrackType.SUBTITLE, Collections.<String, String>emptyMap(), FourCC.UNKNOWN);

    /**
     * Default subtitle track.
     */
    public final static SubtitleTrack defaultSubtitleTrack = new SubtitleTrack("default", "default", SubtitleTrackType.SUBTITLE, Collections.<String, String>emptyMap(), FourCC.UNKNOWN);

    /**
     * Gets whether this content has been enabled for downloading and playing.
     *
     * @return true if download and play is enabled.
     */
    boolean isDownloadAndPlay();

    /**
     * Get the unique identifier of the download and play operation for this
     * content.
     *
     * @return the download and play identifier.
     */
    UUID getDownloadAndPlayIdentifier();

    /**
     * Gets the original URI of the content.
     *
     * @return the original URI for this content.
     */
    URI getOriginalContentURI();

    /**
     * Gets the {@link DRMContentState} of the content.
     *
     * @return the {@link DRMContentState} of the content.
     */
    DRMContentState getDRMContentState();

    /**
     * Gets the name of the {@link DRMScheme} for this content.
     *
     * @return the {@link DRMScheme} for this content.
     */
    DRMScheme getDRMScheme();

    /**
     * Gets the {@link DRMContentFormat} for this content.
     *
     * @return the {@link DRMContentFormat} for this content.
     */
    DRMContentFormat getDRMContentFormat();

    /**
     * Retrieves the challenge used by a specific {@link DRMScheme} for license
     * acquisition.
     *
     * @param scheme The {@link DRMScheme} for which the challenge is requested.
     * @return the {@link DRMScheme} challenge data as a String.
     */
    String retrieveChallenge(DRMScheme scheme);

    /**
     * Retrieves the metadata value for the given {@link DRMMetaData} key.
     * <p>
     * Note that the availability of metadata depends on the content format.
     *
     * @param metaData DRMMetaData enum
     * @return the metadata value corresponding to the key
     */
    String getMetaData(DRMMetaData metaData);

    /**
     * Retrieves a {@link DRMRights} object that represents the rights of the
     * content.
     *
     * @return the rights of the content
     * @see DRMRights
     */
    DRMRights getDRMRights();

    /**
     * Gets the cache information for this content.
     *
     * @return the {@link DRMCacheInfo} object for this content.
     */
    DRMCacheInfo getDRMCacheInfo();

    /**
     * Sets a DRMContentListener to receive callbacks for asynchronous events.
     *
     * @param listener specifies the DRMContentListener
     * @see DRMContentListener
     */
    void setDRMContentListener(DRMContentListener listener);

    /**
     * Prepares the content for playback and returns a URI that can be passed
     * to a media player.
     *
     * @return URI The URI to be used for playback.
     * @see #open(DRMLicenseAcquisitionHandler)
     */
    URI open();

    /**
     * Prepares the content for playback and returns a URI that can be passed
     * to a media player.
     *
     * @param handler The Observer to handle the stages of license acquisition.
     * @return URI The URI to be used for playback.
     * @see #open()
     */
    URI open(DRMLicenseAcquisitionHandler handler);

    /**
     * Stops the playback of this content.
     */
    void stopPlayback();

    /**
     * Does this content contain cached data?
     *
     * @return true if this content has cached data.
     */
    boolean hasCachedData();

    /**
     * Should be called when the content can be released.
     */
    void release();

    /**
     * Sets the listener that receives the download events of this content.
     *
     * @param listener the listener to dispatch download events to.
     */
    void setDownloadEventListener(DownloadManager.DownloadEventListener listener);

    /**
     * Gets the listener that receives the download events of this content.
     *
     * @return the download event listener.
     */
    DownloadManager.DownloadEventListener getDownloadEventListener();

    /**
     * Returns the list of {@link AudioTrack} of this content.
     *
     * @return the audio tracks.
     */
    List<AudioTrack> getAudioTracks();

    /**
     * Enables download and play for this content.
     *
     * @param downloadAndPlayRequest the tracks and quality levels to use.
     * @return the download and play identifier.
     */
    UUID enableDownloadAndPlay(DownloadAndPlayRequest downloadAndPlayRequest) throws DRMAgentException;

    /**
     * Returns a {@link MediaPlayer} instance for this content.
     *
     * @param context The application {@link Context}
     * @return The {@link MediaPlayer} instance.
     * @throws DRMAgentException If something went wrong while creating the player.
     */
    MediaPlayer retrieveMediaPlayer(final Context context) throws DRMAgentException;

    /**
     * Returns a {@link MediaPlayer} instance for this content.
     *
     * @param context           The application {@link Context}
     * @param licenseAcqHandler an optional instance of the {@link DRMLicenseAcquisitionHandler} for license acquisition.
     * @return The {@link MediaPlayer} instance.
     * @throws DRMAgentException If something went wrong while creating the player.
     */
    MediaPlayer retrieveMediaPlayer(final Context context, final DRMLicenseAcquisitionHandler licenseAcqHandler) throws DRMAgentException;

    /**
     * Returns the list of Video Quality Levels used for playback.
     *
     * @return the video quality levels.
     * @see #setVideoQualityLevels(List)
     */
    List<VideoQualityLevel> getVideoQualityLevels();

    /**
     * Sets the list holding the quality levels for playing.
     *
     * @param videoQualityLevels The list of allowed qualities.
     * @see #audioOnlyVideoQualityLevel
     */
    void setVideoQualityLevels(List<VideoQualityLevel> videoQualityLevels);
}
