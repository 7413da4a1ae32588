package com.obmelia.drmagent.v2.internal.download;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Download rate can be slowed using this class
 */
public final class ThrottledInputStream extends FilterInputStream {

    /**
     * Bits read since windowStart. Reset to zero whenever a new window begins.
     */
    private int bitsInWindow = 0;
    private long bitsPerSecondLimit = 0;
    private long windowStart = System.currentTimeMillis();

    /**
     * Adds download-rate-control wrapper onto an existing stream.
     * 
     * @param in
     *            the real stream to control
     * @param bitsPerSecond
     *            the maximum throughput, expressed in bits-per-second
     */
    public ThrottledInputStream(InputStream in, long bitsPerSecond) {
        super(in);
        this.bitsPerSecondLimit = bitsPerSecond;
    }

    /**
     * Only this overload is throttled. The single-byte read() of FilterInputStream goes straight
     * to the wrapped stream.
     */
    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int thisRead = 0;

        // No limit set: read straight through
        if (bitsPerSecondLimit == Long.MAX_VALUE) {
            thisRead = super.read(buffer, byteOffset, byteCount);

        } else {
            try {
                // A window closes only after the limit is exceeded, so one read can overshoot it.
                // E.g. at 8000 bps with 1024-byte reads, each read adds 8192 bits, which allows
                // about one read per second.
                if (bitsInWindow > this.bitsPerSecondLimit) {
                    long currentTime = System.currentTimeMillis();

                    // Wait for the rest of the current one-second window
                    if (windowStart + 1000 >= currentTime) {
                        Thread.sleep(windowStart + 1000 - currentTime);
                    }
                    windowStart = System.currentTimeMillis();
                    bitsInWindow = 0;
                }

                thisRead = super.read(buffer, byteOffset, byteCount);
                if (thisRead >= 0) {
                    bitsInWindow += thisRead * 8;
                }

            } catch (InterruptedException ie) {
                // read may only throw IOException. Thread.sleep has already cleared the interrupt
                // flag when this is thrown, so it is set again here.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }

        return thisRead;
    }
}
