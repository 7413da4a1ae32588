package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Builds content from an in-memory byte array instead of a URI. All four fields must be set before
 * performWork runs.
 */
final class DRMAgentAsyncHelper$7 extends ObjectCreatingWork<DRMContent> {
    byte[] data;

    com.obmelia.drmagent.v2.DRMContentFormat format;

    com.obmelia.drmagent.v2.DRMAgent agent;

    com.obmelia.drmagent.v2.DRMScheme scheme;

    @Override
    public final void performWork() {
        setCreatedObject(agent.getDRMContent(data, format, scheme));
    }
}
