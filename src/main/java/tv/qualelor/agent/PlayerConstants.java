/*
 * Gathers the enums and classes that describe played content, errors, labels, metadata fields,
 * parameter keys and attribute values. Several enums pair each constant with a fixed int code set
 * through the constructor. Of these, only ContentType exposes its code, through getValue.
 */
package tv.qualelor.agent;

public interface PlayerConstants {

    /**
     * Codes run 0 to 6 in declaration order, so getValue equals the ordinal here; for example, PVR
     * is 3.
     */
    enum ContentType {
        UNKNOWN(0),
        LINEAR_CHANNEL(1),
        ON_DEMAND(2),
        PVR(3),
        IDLE(4),
        NETWORK_PVR(5),
        BROADCAST_CHANNEL(6);
                private final int value;

                ContentType(int value) {
                    this.value = value;
                }

                public final int getValue() {
                    return this.value;
                }
            }

    /**
     * UNKNOWN takes the highest code, 10, rather than -1 as in ReferenceType, SourceType and
     * RecordingReason.
     */
    enum ErrorCode {
        PLAYER_SPECIFIC_CODE(0),
        FRAME_ERROR(1),
        FRAME_LOSS(2),
        UNDERFLOW(3),
        OVERFLOW(4),
        NO_ECM_SECTION(5),
        NO_EMM_SECTION(6),
        CONTROL_WORD_ERROR(7),
        KEY_FAILURE(8),
        DESCRAMBLER_ERROR(9),
        UNKNOWN(10);
                private final int value;

                ErrorCode(int value) {
                    this.value = value;
                }
            }

    // Int-valued options kept as plain constants.
    final class IntOption {
        /**
         * These are assigned in the static block rather than at declaration, so they are not
         * compile-time constants. Other classes read them at run time and cannot use them as
         * switch case labels.
         */
        public static final int FIRST;
        public static final int SECOND;
        public static final int THIRD;
        private static final int[] VALUES;

        static {
            FIRST = 1;
            SECOND = 2;
            THIRD = 3;
            // The array must follow the three assignments, since Java rejects reading a blank
            // final before it is definitely assigned; it then holds 1, 2, 3.
            VALUES = new int[]{FIRST, SECOND, THIRD};
        }

        protected IntOption() {
        }
    }

    enum LabelType {
        FULL_LABEL(true),
        SHORT_LABEL(true),
        EPG_DIGITS(false);
                private final boolean mandatory;

                private LabelType(boolean mandatory) {
                    this.mandatory = mandatory;
                }
            }

    enum MediaType {
        AUDIO(0),
        VIDEO(1),
        AUDIO_VIDEO(2);
                private final int value;

                MediaType(int value) {
                    this.value = value;
                }
            }

    enum MetadataField {
        PROGRAMME_LABEL(true, false),
        RUNTIME(true, true),
        COUNTRY_OF_ORIGIN(false, false),
        LANGUAGE(false, false),
        GENRE(false, false),
        SYNOPSIS(false, false),
        PARENTAL_RATING(false, false),
        SERIES_NUMBER(false, false),
        EPISODE_NUMBER(false, false),
        EPISODE_LABEL(false, false),
        URL(false, false),
        ALBUM(false, true),
        ARTIST(false, true),
        TRACK(false, true),
        TRACK_NUMBER(false, true);
                private final boolean mandatoryForAudio;
                private final boolean mandatoryForVideo;

                /**
                 * Arguments come as (video, audio), the reverse of the field order above. So
                 * ALBUM(false, true) is mandatory for audio only, and RUNTIME(true, true) is
                 * mandatory for both.
                 */
                MetadataField(boolean mandatoryForVideo, boolean mandatoryForAudio) {
                    this.mandatoryForVideo = mandatoryForVideo;
                    this.mandatoryForAudio = mandatoryForAudio;
                }
            }

    /**
     * These constants carry no code, so they are told apart only by name or ordinal; inserting one
     * in the middle shifts every later ordinal.
     */
    enum ParameterKey {
        SUBSCRIBER_ID,
        PLAYER_TYPE,
        PLAYER_VERSION,
        APP_VERSION,
        GD_OPERATOR_CODE,
        MIRIMON_SERVER,
        MDS_SERVER,
        USER_ID,
        APP_ID,
        USER_TYPE,
        DEVICE_ID,
        ENCODE_USER_ID
    }

    enum ReferenceType {
        UNKNOWN(-1),
        REFERENCE(0),
        URL(1);
                private final int value;

                ReferenceType(int value) {
                    this.value = value;
                }
            }

    /**
     * Codes are contiguous from -1, so each value is its ordinal minus one: INT_AUTO_VIEWING has
     * ordinal 1 and value 0, and DEVICE_AUTO_OTHER has ordinal 24 and value 23.
     */
    enum RecordingReason {
        UNKNOWN(-1),
        INT_AUTO_VIEWING(0),
        INT_AUTO_RECORDING(1),
        INT_AUTO_STARTUP(2),
        INT_AUTO_SERVICE(3),
        INT_AUTO_APPLICATION(4),
        INT_AUTO_OTHER(5),
        INT_AUTO_RETRY(6),
        REMOTE_USER_INPUT(7),
        REMOTE_USER_UPDOWN(8),
        REMOTE_USER_FAVOURITE(9),
        REMOTE_USER_CHANNEL(10),
        REMOTE_USER_BANNER(11),
        REMOTE_USER_GUIDE(12),
        REMOTE_USER_OTHER(13),
        APP_USER_INPUT(14),
        APP_USER_UPDOWN(15),
        APP_USER_FAVOURITE(16),
        APP_USER_CHANNEL(17),
        APP_USER_BANNER(18),
        APP_USER_GUIDE(19),
        APP_USER_OTHER(20),
        PANEL_USER_INPUT(21),
        PANEL_USER_UPDOWN(22),
        DEVICE_AUTO_OTHER(23);
        private final int value;

        RecordingReason(int value) {
            this.value = value;
        }
    }

    /**
     * This uses the same offset as ReferenceType, so the value is the ordinal minus one; for
     * example, FILE is ordinal 3 and value 2.
     */
    enum SourceType {
        UNKNOWN(-1),
        STREAM(0),
        DOWNLOAD(1),
        FILE(2);
                private final int value;

                SourceType(int value) {
                    this.value = value;
                }
            }

    enum ValueType {
        NUMBER,
        STRING,
        LIST,
        DATE,
        URL,
        BLOB
    }

    /**
     * A mutable, package-private holder. Only enabled has an initializer, so key, label, type and
     * value start null and timestamp starts at 0 until a caller fills them.
     */
    final class Attribute {
        boolean enabled = false;
        String key;
        String label;
        long timestamp;
        ValueType type;
        Object value;
    }
}
