package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

import java.net.URI;

/**
 * Opens the content, and the URI it returns becomes the created object.
 */
final class DRMContentAsyncHelper$5 extends ObjectCreatingWork<URI> {
    DRMContent content;

    @Override
    public final void performWork() {
        setCreatedObject(content.open());
    }
}
