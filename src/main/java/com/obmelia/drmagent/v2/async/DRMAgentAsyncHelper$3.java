package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Fetches content for the agent, uri, format and scheme fields. All four must be set before
 * performWork runs.
 */
final class DRMAgentAsyncHelper$3 extends ObjectCreatingWork<DRMContent> {
    com.obmelia.drmagent.v2.DRMContentFormat format;

    com.obmelia.drmagent.v2.DRMAgent agent;

    java.net.URI uri;

    com.obmelia.drmagent.v2.DRMScheme scheme;

    @Override
    public final void performWork() {
        setCreatedObject(agent.getDRMContent(uri, format, scheme));
    }

}
