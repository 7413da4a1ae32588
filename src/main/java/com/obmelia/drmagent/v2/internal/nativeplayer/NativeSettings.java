/*
 * Keeps overrides for a fixed set of tuning settings in a static map and falls back to each
 * Setting's default when no override exists. apply replaces every override at once from a property
 * map keyed by setting name, converting each text value to the type of the default: Boolean, Long
 * or Integer. get returns the override or the default, and isSet says whether an override exists.
 * Only settings listed in ALL can be set through apply.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The typed tuning settings of the players, downloads and key handling, each with a default. A
 * setting is changed through the agent configuration's device properties, under its name.
 */
public final class NativeSettings {
    /**
     * A concurrent map, so get may run during apply. Because apply clears it first, a reader can
     * briefly see defaults. Null values are never stored.
     */
    private static final Map<Setting, Object> values = new ConcurrentHashMap<Setting, Object>();

    private NativeSettings() {
    }

    /**
     * A setting: its device property name and default value (whose type the value keeps).
     */
    public static final class Setting {
        /**
         * Serves as both the property key and toString. Setting does not override equals, so map
         * lookups go by identity and only these constants find their values.
         */
        public final String name;
        /**
         * Its type decides how apply converts an override: Boolean, Long, or Integer for anything
         * else.
         */
        public final Object defaultValue;

        /**
         * Package-private, so new settings can only be declared in this package.
         */
        Setting(String name, Object defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final class Player {
        public static final class Buffer {
            public static final Setting MIN_BUFFER_MS = new Setting("player.buffer.min-buffer-ms", 2500);
            public static final Setting MIN_REBUFFER_MS = new Setting("player.buffer.min-rebuffer-ms", 5000);
            /**
             * 64 * 1024 = 65536.
             */
            public static final Setting SEGMENT_SIZE = new Setting("player.buffer.segment-size", 64 * 1024);
        }

        public static final class Hls {
            /**
             * The defaults here are Long, so an override must parse as a long.
             */
            public static final Setting MIN_BUFFER = new Setting("player.hls.min-buffer-us", 15000000L);
            public static final Setting MAX_BUFFER = new Setting("player.hls.max-buffer-us", 30000000L);
            public static final Setting MODE = new Setting("player.hls.mode", 1);
        }
    }

    public static final class Bandwidth {
        public static final class Estimate {
            public static final Setting ENABLED = new Setting("bandwidth.estimate.enabled", Boolean.FALSE);
            /**
             * DEFAULT_BITRATE has a Long default but MAX_INITIAL_BITRATE an Integer one. So
             * "3000000000" is accepted for the first, while for the second it exceeds 2147483647
             * and fails as INVALID_CONFIGURATION_PARAMETER.
             */
            public static final Setting DEFAULT_BITRATE = new Setting("bandwidth.estimate.default-bitrate", 800000L);
            public static final Setting BUFFER_FOR_PLAYBACK_MS = new Setting("bandwidth.estimate.buffer-for-playback-ms", 2500L);
            public static final Setting MAX_INITIAL_BITRATE = new Setting("bandwidth.estimate.max-initial-bitrate", 800000);
        }
    }

    public static final class Key {
        /**
         * 64 * 1024 = 65536, an Integer.
         */
        public static final Setting MAX_HEADER_SIZE = new Setting("key.max-header-size", 64 * 1024);

        public static final class Flag {
            public static final Setting ENABLED = new Setting("key.flag.enabled", Boolean.FALSE);
        }

        public static final class Cache {
            public static final Setting CLEAR_ON_RELEASE = new Setting("key.cache.clear-on-release", Boolean.FALSE);
        }
    }

    public static final class Download {
        public static final class Options {
            public static final Setting CONNECT_TIMEOUT = new Setting("download.options.connect-timeout", 15);
            public static final Setting READ_TIMEOUT = new Setting("download.options.read-timeout", 15);
            public static final Setting RETRY_COUNT = new Setting("download.options.retry-count", 3);
            public static final Setting FOLLOW_REDIRECTS = new Setting("download.options.follow-redirects", Boolean.TRUE);
            public static final Setting MAX_CONCURRENT_SEGMENTS = new Setting("download.options.max-concurrent-segments", 2);
            public static final Setting RETRY_DELAY = new Setting("download.options.retry-delay-ms", 1000);
            public static final Setting STOP_ON_ERROR = new Setting("download.options.stop-on-error", Boolean.TRUE);
        }
    }

    public static final class Playback {
        public static final Setting SEGMENTS_TO_BUFFER = new Setting("playback.segments-to-buffer", 3);
    }

    /**
     * The only settings apply walks, in this order. A new Setting needs an entry here, or it
     * always reports its default.
     */
    private static final Setting[] ALL = {
            Player.Buffer.MIN_BUFFER_MS, Player.Buffer.MIN_REBUFFER_MS, Player.Buffer.SEGMENT_SIZE,
            Player.Hls.MIN_BUFFER, Player.Hls.MAX_BUFFER, Player.Hls.MODE,
            Bandwidth.Estimate.ENABLED, Bandwidth.Estimate.DEFAULT_BITRATE, Bandwidth.Estimate.BUFFER_FOR_PLAYBACK_MS,
            Bandwidth.Estimate.MAX_INITIAL_BITRATE, Key.MAX_HEADER_SIZE, Key.Flag.ENABLED, Key.Cache.CLEAR_ON_RELEASE,
            Download.Options.CONNECT_TIMEOUT, Download.Options.READ_TIMEOUT, Download.Options.RETRY_COUNT,
            Download.Options.FOLLOW_REDIRECTS, Download.Options.MAX_CONCURRENT_SEGMENTS, Download.Options.RETRY_DELAY,
            Download.Options.STOP_ON_ERROR, Playback.SEGMENTS_TO_BUFFER};

    /**
     * @return the value set for the setting, else its default
     */
    public static Object get(Setting setting) {
        Object value = values.get(setting);
        // The map holds no nulls, so get and isSet always agree.
        return value != null ? value : setting.defaultValue;
    }

    /**
     * @return true when a value was set for the setting (its default is not in effect)
     */
    public static boolean isSet(Setting setting) {
        return values.containsKey(setting);
    }

    /**
     * Sets the settings named in properties (converted to the type of each default); the others
     * go back to their defaults.
     */
    public static void apply(Map<String, Object> properties) {
        // Clearing first means each call replaces the whole configuration instead of merging. A
        // setting absent from properties returns to its default.
        values.clear();
        for (Setting s : ALL) {
            // Looked up by exact name. Keys in properties that match no setting are ignored.
            Object v = properties.get(s.name);
            if (v != null) {
                // toString and trim let values arrive as strings or numbers. For example, Integer
                // 4 and " 4 " both become "4".
                String text = v.toString().trim();
                try {
                    // Boolean.valueOf never throws: anything other than "true" (in any case) gives
                    // false, so "yes" becomes false. "2.5" for an Integer or Long setting throws
                    // NumberFormatException.
                    values.put(s, s.defaultValue instanceof Boolean ? Boolean.valueOf(text)
                            : s.defaultValue instanceof Long ? (Object) Long.valueOf(text) : (Object) Integer.valueOf(text));
                } catch (NumberFormatException e) {
                    // The exception leaves settings earlier in ALL applied and later ones at their
                    // defaults.
                    throw new DRMAgentException("Invalid value for " + s.name + ": " + v, DRMError.INVALID_CONFIGURATION_PARAMETER);
                }
            }
        }
    }
}
