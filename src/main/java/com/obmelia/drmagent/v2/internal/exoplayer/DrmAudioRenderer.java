package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.AudioManager;
import android.os.Handler;

import com.obmelia.android.exoplayer.n;
import com.obmelia.android.exoplayer.o;
import com.obmelia.android.exoplayer.w;

/**
 * The audio renderer of the SDK's player: the bundled audio renderer on the music stream, with
 * the default codec selector, playing clear samples while keys are pending.
 */
public final class DrmAudioRenderer extends n {

    public DrmAudioRenderer(w source, com.obmelia.android.exoplayer.d.b drmSessionManager, Handler eventHandler,
            n.a_2 eventListener, com.obmelia.android.exoplayer.a.a_2 audioCapabilities) {
        super(source, o.a, drmSessionManager, true, eventHandler, eventListener, audioCapabilities, AudioManager.STREAM_MUSIC);
    }
}
