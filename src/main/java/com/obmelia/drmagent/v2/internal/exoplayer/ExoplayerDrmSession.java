/*
 * Fixed DRM session that does nothing on open or close. getState always returns 4, no secure
 * decoder is required and no error is reported. Every call to getMediaCrypto builds a new
 * MediaCrypto for a fixed UUID with empty init data, returning null if construction throws.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;

import com.obmelia.android.exoplayer.d.b;

import java.util.UUID;

public final class ExoplayerDrmSession implements b
{

    @Override
    public void open(com.obmelia.android.exoplayer.d.a_2 drmInitData)
    {

    }

    @Override
    public void close()
    {

    }

    @Override
    public int getState()
    {
        return 4;
    }

    @Override
    public MediaCrypto getMediaCrypto()
    {
        try
        {
            return new MediaCrypto(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"), new byte[0]);
        }
        catch (MediaCryptoException e)
        {
        }
        return null;
    }

    @Override
    public boolean requiresSecureDecoderComponent(String s)
    {
        return false;
    }

    @Override
    public Exception getError()
    {
        return null;
    }
}
