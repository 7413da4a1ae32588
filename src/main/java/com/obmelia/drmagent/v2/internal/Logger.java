package com.obmelia.drmagent.v2.internal;

/**
 * Logging entry used by the native player classes; writes through {@link DRMAgentRuntime}.
 */
public final class Logger {
    private Logger() {
    }

    public static void logError(String tag, String message) {
        DRMAgentRuntime.logError(tag, message);
    }
}
