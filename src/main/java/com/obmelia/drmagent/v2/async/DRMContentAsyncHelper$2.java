package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.internal.work.NativeResources;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

final class DRMContentAsyncHelper$2 implements
        NativeResources.WorkListener {

    /**
     * Assumes the finished work is an ObjectCreatingWork; any other Work type throws
     * ClassCastException here. Errors are not handled.
     */
    @Override
    public final void onWorkComplete(NativeResources.Work arg) {
        ((ObjectCreatingWork<?>) arg).getCreatedObject();
    }

    @Override
    public final void onWorkError(Exception ex) {
        // No handling required
    }
}
