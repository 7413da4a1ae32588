package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.internal.work.NativeResources;

/**
 * Listener that does nothing on completion or on error, so failures of its work are not reported
 * through it.
 */
final class DRMAgentAsyncHelper$10 implements
        NativeResources.WorkListener {

    @Override
    public final void onWorkComplete(NativeResources.Work work) {
        // No handling required
    }

    @Override
    public final void onWorkError(Exception ex) {
        // No handling required
    }
}
