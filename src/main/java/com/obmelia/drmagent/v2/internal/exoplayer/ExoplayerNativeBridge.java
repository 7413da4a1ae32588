/*
 * Static helpers for handing encrypted samples to the native engine. buildCryptoHeader serializes
 * a MediaCodec.CryptoInfo into a pooled, size-prefixed ByteBuffer, and totalSampleSize sums its
 * subsample lengths. queueInputBuffer passes every argument unchanged to NativeEngine, and
 * getNativeHandle returns the first header's native pointer. The header layout is defined only by
 * the order of writes in buildCryptoHeader, so the native reader depends on that order.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.natives.NativeEngine;
import com.obmelia.drmagent.v2.internal.pool.ByteBufferPool;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.nio.ByteBuffer;

public class ExoplayerNativeBridge
{

    public static byte[] uuidBytes;
    private static final byte[] headerBlock = new byte[] { (byte) 0xa2, (byte) 0x39, (byte) 0x4f, (byte) 0x52, (byte) 0x5a, (byte) 0x9b, (byte) 0x4f, (byte) 0x14, (byte) 0xa2, (byte) 0x44, (byte) 0x6c, (byte) 0x42, (byte) 0x7c,
            (byte) 0x64, (byte) 0x8d, (byte) 0xf4 };
    static
    {
        uuidBytes = new byte[4];
        uuidBytes[0] = (byte) 0x75;
        uuidBytes[1] = (byte) 0x75;
        uuidBytes[2] = (byte) 0x69;
        uuidBytes[3] = (byte) 0x64;
    }

    /**
     * Create a crypto header for passing down to the native code
     */
    public static ByteBuffer buildCryptoHeader(MediaCodec.CryptoInfo cryptoInfo)
    {
        // The subsample table is written only when there are subsamples and the first one has
        // clear bytes. A sample whose first subsample has zero clear bytes is sent without a
        // table.
        boolean hasSubsamples = cryptoInfo.numSubSamples > 0 && cryptoInfo.numBytesOfClearData[0] > 0;

        // The fixed fields take 40 bytes: size, the 4 bytes of uuidBytes, the 16-byte headerBlock,
        // flags, count and 8 IV bytes. A table adds 2 bytes for its count and 6 per entry. For
        // example, two subsamples write 54 bytes into a 62-byte request.
        final ByteBufferPool pool = ObjectPool.getByteBufferPool();

        // 50 bytes of fixed header plus 6 bytes per subsample entry
        ByteBuffer buf = (ByteBuffer) pool.obtain(50 + (hasSubsamples == true && cryptoInfo.numBytesOfClearData != null ? cryptoInfo.numBytesOfClearData.length * 6 : 0));

        buf.putInt(0); // size placeholder, written once the header is complete
        buf.put(uuidBytes); // uuid
        buf.put(headerBlock);
        int keyFlags = 0;

        int extensionCount = 0;
        if (hasSubsamples)
        {
            // extensionCount stays 0, so the flags word is either 0 or 2.
            keyFlags |= 2;
        }

        buf.putInt(keyFlags + extensionCount); // flags

        buf.putInt(1); // count of 1
        // cryptoInfo.iv must hold at least 8 bytes; otherwise put throws
        // IndexOutOfBoundsException.
        buf.put(cryptoInfo.iv, 0, 8); // 8 bytes of the IV only

        if (hasSubsamples)
        {
            // The count and the clear sizes are written as 16-bit values, and the encrypted sizes
            // as 32-bit values.
            buf.putShort((short) cryptoInfo.numSubSamples);
            for (int i = 0; i < cryptoInfo.numSubSamples; i++)
            {
                buf.putShort((short) cryptoInfo.numBytesOfClearData[i]);
                buf.putInt(cryptoInfo.numBytesOfEncryptedData[i]);
            }
        }

        // The final position is the header length. The absolute putInt writes it into the leading
        // field without moving the position, and rewind plus limit then expose exactly those
        // bytes.
        final int headerSize = buf.position();
        buf.putInt(0, headerSize);

        buf.rewind();
        buf.limit(headerSize);

        return buf;
    }

    /**
     * Adds clear and encrypted bytes over all subsamples. For example, entries (16, 1000) and (8,
     * 500) give 1524, and zero subsamples give 0.
     */
    public static int totalSampleSize(MediaCodec.CryptoInfo cryptoInfo)
    {
        int size = 0;
        for (int i = 0; i < cryptoInfo.numSubSamples; i++)
        {
            size += cryptoInfo.numBytesOfClearData[i] + cryptoInfo.numBytesOfEncryptedData[i];
        }

        return size;
    }

    public static void queueInputBuffer(
            MediaCodec codec /* codec */,
            ByteBuffer sampleBuffer /* data */,
            long streamHandle /* streamhandle */,
            long contentHandle /* contenthandle */,
            byte[] keyId /* keyid */, ByteBuffer cryptoParams /* crypto */,
            int sampleOffsetInBuffer /* sampledataOffset */,
            int sampleSize /* sampleSize */,
            int encryptionMode /* encryption sampleFlags */,
            int outputBufferIndex /* outputBufferIndex */,
            long startTimeUs /* startTime */,
            int mediaSampleFlags /* mediaSampleFlags */,
            boolean isProtected /* isProtected */,
            boolean drmSecureDecoderRequired /* drm Secure decoder required */) {
        NativeEngine.queueInputBuffer(codec, sampleBuffer, streamHandle, contentHandle, keyId, cryptoParams, sampleOffsetInBuffer, sampleSize, encryptionMode, outputBufferIndex, startTimeUs, mediaSampleFlags, isProtected, drmSecureDecoderRequired);
    }

    /**
     * Gets the native handle
     */
    public static long getNativeHandle(DRMContentImpl drmContentImpl)
    {
        // Unprotected content gets 0. Protected content must have at least one header info, and
        // only the first one is used.
        if (!drmContentImpl.isProtected()) { return 0L; }

        DRMHeaderInfo headerInfo = drmContentImpl.getHeaderInfos().get(0);
        return headerInfo.getNativeHandlePointer();
    }
}
