package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;

import com.obmelia.android.exoplayer.MediaCodecFacade;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.nio.ByteBuffer;

/**
 * Hands the renderers' samples to the codec. Samples of protected content go through the native
 * bridge, which decrypts them with the content's licence and queues them; clear samples are
 * copied into the codec's input buffer.
 */
public final class DrmMediaCodecFacade implements MediaCodecFacade {

    private final DRMContentImpl content;

    public DrmMediaCodecFacade(DRMContentImpl content) {
        this.content = content;
    }

    @Override
    public void queueInputBuffer(MediaCodec codec, int index, ByteBuffer data, int offset, int size,
            MediaCodec.CryptoInfo cryptoInfo, long presentationTimeUs, int flags) {
        boolean isProtected = content.isProtected();
        if (!isProtected && cryptoInfo == null) {
            if (codec != null) {
                ByteBuffer input = codec.getInputBuffer(index);
                ByteBuffer sample = data.duplicate();
                sample.position(offset).limit(offset + size);
                input.put(sample);
                codec.queueInputBuffer(index, 0, size, presentationTimeUs, flags);
            }
            return;
        }
        long handle = ExoplayerNativeBridge.getNativeHandle(content);
        ExoplayerNativeBridge.queueInputBuffer(codec, data, handle, handle, cryptoInfo != null ? cryptoInfo.key : null,
                cryptoInfo != null ? ExoplayerNativeBridge.buildCryptoHeader(cryptoInfo) : null, offset, size,
                cryptoInfo != null ? cryptoInfo.mode : 0, index, presentationTimeUs, flags, isProtected, false);
    }
}
