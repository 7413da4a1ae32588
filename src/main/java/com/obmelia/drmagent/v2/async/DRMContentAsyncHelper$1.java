package com.obmelia.drmagent.v2.async;

import android.content.Context;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.work.ObjectCreatingWork;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

/**
 * Gets a media player for the content using the context. Both fields must be set before
 * performWork runs.
 */
final class DRMContentAsyncHelper$1 extends ObjectCreatingWork<MediaPlayer> {
    Context context;

    DRMContent content;

    @Override
    public final void performWork() {
        setCreatedObject(content.retrieveMediaPlayer(context));
    }
}
