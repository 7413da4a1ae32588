package com.obmelia.drmagent.v2.async;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

/**
 * Same as the context-only variant, but passes the license acquisition handler through to
 * retrieveMediaPlayer. Content and context must be set before the work runs.
 */
final class DRMContentAsyncHelper$3 extends ObjectCreatingWork<MediaPlayer> {
    DRMLicenseAcquisitionHandler licenseAcquisitionHandler;

    Context context;

    DRMContent content;

    @Override
    public final void performWork() {
        setCreatedObject(content.retrieveMediaPlayer(context, licenseAcquisitionHandler));
    }
}
