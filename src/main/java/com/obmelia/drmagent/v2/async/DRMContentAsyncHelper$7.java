package com.obmelia.drmagent.v2.async;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;

import java.net.URI;

/**
 * Opens the content with the given license acquisition handler. The returned URI becomes the
 * created object.
 */
final class DRMContentAsyncHelper$7 extends ObjectCreatingWork<URI> {
    DRMContent content;

    DRMLicenseAcquisitionHandler licenseAcquisitionHandler;

    @Override
    public final void performWork() {
        setCreatedObject(content.open(licenseAcquisitionHandler));
    }
}
