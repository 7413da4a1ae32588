package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Never calls setCreatedObject. It only triggers the revocation data update for the scheme.
 */
final class DRMAgentAsyncHelper$9 extends ObjectCreatingWork<Object> {
    com.obmelia.drmagent.v2.DRMScheme scheme;

    com.obmelia.drmagent.v2.DRMAgent agent;

    @Override
    public final void performWork() {
        agent.updateRevocationData(scheme);
    }
}
