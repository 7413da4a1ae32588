package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Creates a DRMAgent from the request field, which must be set before performWork runs.
 */
final class DRMAgentAsyncHelper$1 extends ObjectCreatingWork<DRMAgent> {
    DRMAgent.DRMAgentFactory.DRMAgentInstanceCreationRequest request;

    @Override
    public final void performWork() {
        setCreatedObject(DRMAgent.DRMAgentFactory.createInstance(request));
    }
}
