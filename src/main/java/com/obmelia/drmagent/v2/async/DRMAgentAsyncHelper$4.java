package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.internal.work.NativeResources;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Assumes the finished work is an ObjectCreatingWork; any other Work type throws
 * ClassCastException here. Errors are not handled.
 */
final class DRMAgentAsyncHelper$4 implements
        NativeResources.WorkListener {

    @Override
    public final void onWorkComplete(NativeResources.Work work) {
        ((ObjectCreatingWork<?>) work).getCreatedObject();
    }

    @Override
    public final void onWorkError(Exception ex) {
        // No handling required
    }
}
