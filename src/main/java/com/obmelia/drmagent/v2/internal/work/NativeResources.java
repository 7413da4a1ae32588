package com.obmelia.drmagent.v2.internal.work;

import com.obmelia.drmagent.v2.internal.natives.NativeEngine;

/**
 * The native layer's process-wide resources, and the units of work run against it.
 */
public final class NativeResources {
    private NativeResources() {
    }

    /**
     * A unit of work; performWork runs it.
     */
    public abstract static class Work {
        public abstract void performWork();
    }

    /**
     * Told when a {@link Work} finishes or fails.
     */
    public interface WorkListener {
        void onWorkComplete(Work work);

        void onWorkError(Exception ex);
    }

    /**
     * Releases what the native layer holds for the process (its open content sessions); run when
     * the agent instance is destroyed.
     */
    public static void release() {
        NativeEngine.releaseSessions();
    }
}
