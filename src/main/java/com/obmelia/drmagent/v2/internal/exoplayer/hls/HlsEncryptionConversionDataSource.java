package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import com.obmelia.android.exoplayer.h.f;
import com.obmelia.android.exoplayer.h.h;
import com.obmelia.android.exoplayer.h.n;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.io.IOException;

/**
 * Reads the segments of protected HLS content. The segments keep their encryption here: the
 * samples are decrypted when they are queued (DrmMediaCodecFacade), with the content's licence.
 */
public final class HlsEncryptionConversionDataSource implements f {

    private final n upstream;
    private final DRMContentImpl content;

    public HlsEncryptionConversionDataSource(n upstream, DRMContentImpl content) {
        this.upstream = upstream;
        this.content = content;
    }

    @Override
    public long open(h dataSpec) throws IOException {
        return upstream.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return upstream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        upstream.close();
    }
}
