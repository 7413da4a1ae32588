package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Fetches content for uri and format without a scheme. Agent, uri and format must be set before
 * the work runs.
 */
final class DRMAgentAsyncHelper$5 extends ObjectCreatingWork<DRMContent> {
    com.obmelia.drmagent.v2.DRMAgent agent;

    java.net.URI uri;

    com.obmelia.drmagent.v2.DRMContentFormat format;

    @Override
    public final void performWork() {
        setCreatedObject(agent.getDRMContent(uri, format));
    }

}
