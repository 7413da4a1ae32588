package com.obmelia.drmagent.v2.internal.util;

import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;

/**
 * Precondition checks, and the check that the DRM runtime is up before protected media is
 * rendered.
 */
public final class DrmRuntimeInit {
    private DrmRuntimeInit() {
    }

    /**
     * Throws unless the agent (and with it the native runtime) has been created.
     */
    public static void initialize() {
        DRMAgentRuntime.checkRuntime();
    }

    public static void require(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Requirement not met");
        }
    }

    public static void checkState(boolean condition) {
        if (!condition) {
            throw new IllegalStateException();
        }
    }

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}
