package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

/**
 * Reads cache info from the content field, which must be set before performWork runs.
 */
final class DRMContentAsyncHelper$9 extends ObjectCreatingWork<DRMCacheInfo> {

    DRMContent content;

    @Override
    public final void performWork() {
        setCreatedObject(content.getDRMCacheInfo());
    }

}
