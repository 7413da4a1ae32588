/*
 * Holds the agent's process-wide settings in static volatile fields and offers the shared checks,
 * hashing, byte and logging helpers. configure copies a DRMAgentConfiguration into the fields, and
 * setLogLevel sets the level that every log method tests before printing. Until then the fields
 * keep their defaults: 15-second timeouts, user agent "DRMAgent", NEXPLAYER, and logging off. The
 * fields are volatile, so a value written on one thread is seen by readers on others. configure
 * writes them one at a time without a lock, so a reader can see some settings updated and others
 * not.
 */
package com.obmelia.drmagent.v2.internal;

import android.util.Log;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.qosevents.QOSManagerImpl;
import com.obmelia.drmagent.v2.internal.qosevents.QosEvent;

import java.io.Closeable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.util.List;

/**
 * The agent's process-wide state (set from the agent's configuration) and the static helpers the
 * SDK's classes share: argument checks, logging, HTTP settings, the selected player.
 */
public final class DRMAgentRuntime {
    /** Device property naming the media player to use (a {@link PlayerType} name). */
    public static final String SELECTED_MEDIA_PLAYER = "general.selected-media-player";

    public static volatile HTTPConnectionHelper httpConnectionHelper;
    public static volatile int connectTimeoutSeconds = 15;
    public static volatile int readTimeoutSeconds = 15;
    public static volatile boolean offline;
    public static volatile int headerFlags;
    public static final AnalyticsTracker analyticsTracker = new AnalyticsTracker();

    private static volatile String userAgent = "DRMAgent";
    private static volatile PlayerType playerType = PlayerType.NEXPLAYER;
    private static volatile DRMLogLevel logLevel = DRMLogLevel.NONE;

    private DRMAgentRuntime() {
    }

    /**
     * Hands the QoS events of the contents to the agent's QoS manager.
     */
    public static final class AnalyticsTracker {
        /**
         * While this is null, track drops each event.
         */
        volatile QOSManagerImpl qosManager;

        public void track(QosEvent event) {
            // The field is read once into a local, so the null check and the call use the same
            // manager even if the field changes in between.
            QOSManagerImpl manager = qosManager;
            if (manager != null) {
                manager.addEvent(event);
            }
        }
    }

    /**
     * Copies the configuration's settings into the runtime; without a selected media player the
     * default one (NEXPLAYER, as contents have) is used.
     */
    static void configure(DRMAgentConfiguration config) {
        httpConnectionHelper = config.getHttpConnectionHelper();
        connectTimeoutSeconds = config.getHttpConnectionTimeout();
        readTimeoutSeconds = config.getHttpConnectionDataTimeout();
        offline = config.isOfflineMode();
        // A null user agent keeps the previous one (initially "DRMAgent") instead of clearing it.
        if (config.getUserAgent() != null) {
            userAgent = config.getUserAgent();
        }
        Object player = config.getDeviceProperties().get(SELECTED_MEDIA_PLAYER);
        try {
            // The property's text must equal an enum constant's name exactly, because valueOf is
            // case-sensitive; e.g. "EXOPLAYER" selects EXOPLAYER and "exoplayer" throws. The
            // fields assigned above are already updated when this throws.
            playerType = player != null ? PlayerType.valueOf(player.toString()) : PlayerType.NEXPLAYER;
        } catch (IllegalArgumentException e) {
            throw new DRMAgentException("Unknown media player: " + player, DRMError.INVALID_CONFIGURATION_PARAMETER);
        }
    }

    static void setLogLevel(DRMLogLevel level) {
        logLevel = level;
    }

    public static String getUserAgent() {
        return userAgent;
    }

    public static PlayerType getPlayerType() {
        return playerType;
    }

    /**
     * Throws unless an agent instance exists in this process.
     */
    public static void checkRuntime() {
        if (!DRMAgent.DRMAgentFactory.isInstanceCreated()) {
            throw new DRMAgentException("No DRM agent instance available", DRMError.INVALID_STATE);
        }
    }

    public static void checkNotNull(Object value) {
        checkNotNull("argument", value);
    }

    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }

    public static void assertNotNull(String name, Object value) {
        if (value == null) {
            throw new IllegalStateException(name + " is null");
        }
    }

    public static boolean isRemoteUri(URI uri) {
        String scheme = uri.getScheme();
        // A URI without a scheme has a null getScheme(), which equalsIgnoreCase rejects, so
        // relative URIs count as not remote.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * @return true when a level carries no picture (an audio-only variant)
     */
    public static boolean containsAudioOnly(List<DRMContent.VideoQualityLevel> levels) {
        for (DRMContent.VideoQualityLevel level : levels) {
            // A 0x0 level is taken as audio-only; an empty list returns false.
            if (level.width == 0 && level.height == 0) {
                return true;
            }
        }
        return false;
    }

    /** @return the MD5 digest of data in lower-case hex */
    public static String hash(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // The mask turns a negative byte into 0..255, so each byte prints as exactly two
                // hex digits; e.g. -1 becomes "ff", and the result is always 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** @return the big-endian int of up to four bytes */
    public static int toInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the value left by 8; e.g. {0x01, 0x02} gives 0x0102 = 258. With
            // more than four bytes the earliest ones are shifted out of the int, and an empty
            // array gives 0.
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    public static void closeQuietly(HttpURLConnection connection, Closeable stream) {
        // Any failure closing the stream is swallowed; disconnect then runs either way, and
        // nothing catches its failures.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ignored) {
        }
        if (connection != null) {
            connection.disconnect();
        }
    }

    // Logging: each level prints when the agent's log level reaches it.

    public static boolean isLoggingEnabled() {
        return logLevel != DRMLogLevel.NONE;
    }

    public static boolean isSummaryEnabled() {
        // The comparisons follow DRMLogLevel's declaration order: a level counts as enabled when
        // the configured level is declared at or after it.
        return logLevel.compareTo(DRMLogLevel.INFO) >= 0;
    }

    public static boolean isDebugEnabled() {
        return logLevel.compareTo(DRMLogLevel.DEBUG) >= 0;
    }

    public static boolean isTraceEnabled() {
        return logLevel == DRMLogLevel.TRACE;
    }

    private static String format(String message, Object... args) {
        // Without arguments the message is returned untouched, so a literal '%' in it cannot break
        // the log line; a malformed pattern also falls back to the raw message.
        if (args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }

    private static Throwable cause(Object... args) {
        // Only the last argument is checked. A trailing Throwable is still passed to String.format
        // too, which ignores arguments the pattern does not use.
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }

    private static void print(DRMLogLevel level, int priority, String tag, String message, Object... args) {
        if (logLevel.compareTo(level) >= 0) {
            Throwable t = cause(args);
            // Log.println takes the Android priority, while the check above uses the SDK level, so
            // each wrapper passes both.
            Log.println(priority, tag, format(message, args) + (t != null ? "\n" + Log.getStackTraceString(t) : ""));
        }
    }

    public static void log(String tag, String message, Object... args) {
        print(DRMLogLevel.INFO, Log.INFO, tag, message, args);
    }

    public static void logDebug(String tag, String message, Object... args) {
        print(DRMLogLevel.DEBUG, Log.DEBUG, tag, message, args);
    }

    public static void logInfo(String tag, String message, Object... args) {
        print(DRMLogLevel.INFO, Log.INFO, tag, message, args);
    }

    public static void logWarning(String tag, String message, Object... args) {
        print(DRMLogLevel.WARNING, Log.WARN, tag, message, args);
    }

    public static void logError(String tag, String message, Object... args) {
        print(DRMLogLevel.ERROR, Log.ERROR, tag, message, args);
    }

    public static void logException(String tag, String message, Exception e) {
        // The exception goes in as the only format argument, which lets cause find it and append
        // its stack trace.
        print(DRMLogLevel.ERROR, Log.ERROR, tag, message, e);
    }

    public static void debug(String tag, String message, Object... args) {
        logDebug(tag, message, args);
    }

    public static void info(String tag, String message, Object... args) {
        logInfo(tag, message, args);
    }

    public static void warn(String tag, String message, Object... args) {
        logWarning(tag, message, args);
    }

    public static void error(String tag, String message, Object... args) {
        logError(tag, message, args);
    }
}
