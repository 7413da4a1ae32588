/*
 * Reads a stored cache file, either whole or from an offset for a bounded length, through a stream
 * that stops at the range's end. getLength works out how many bytes the range covers.
 * getInputStream skips to the offset and wraps the file so reads never pass that length, and
 * getData drains that stream into an array.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One stored response of the cache: a file, read whole or as a byte range.
 */
public final class CacheEntry {

    final String name;
    final File file;
    private final long offset;
    /**
     * A negative length means reading to the end of the file.
     */
    private final long length;

    CacheEntry(String name, File file, long offset, long length) {
        this.name = name;
        this.file = file;
        this.offset = offset;
        this.length = length;
    }

    /**
     * @return the number of bytes this entry reads: the range's length, or the rest of the file after the offset
     */
    public long getLength() {
        // The length is clipped to what the file holds: with a 1000-byte file and offset 200,
        // length 500 gives 500, length 900 gives 800, and -1 gives 800.
        return length >= 0 ? Math.min(length, file.length() - offset) : file.length() - offset;
    }

    public InputStream getInputStream() {
        final InputStream in;
        try {
            in = new FileInputStream(file);
            long skipped = 0;
            while (skipped < offset) {
                long n = in.skip(offset - skipped);
                // skip may move fewer bytes than asked; a result of 0 or less means nothing more
                // can be skipped, so the loop stops instead of spinning.
                if (n <= 0) break;
                skipped += n;
            }
        } catch (IOException e) {
            throw new DRMAgentException("Error reading cache entry " + name + ": " + e.getMessage(), DRMError.CACHE_CONTENT_RETRIEVAL_ERROR, e);
        }
        return new FilterInputStream(in) {
            // This is computed once when the stream opens, so a file that grows later is not read
            // past this count.
            private long left = getLength();

            @Override
            public int read() throws IOException {
                if (left <= 0) return -1;
                int b = super.read();
                if (b >= 0) left--;
                return b;
            }

            @Override
            public int read(byte[] buffer, int off, int len) throws IOException {
                if (left <= 0) return -1;
                int n = super.read(buffer, off, (int) Math.min(len, left));
                if (n > 0) left -= n;
                return n;
            }
        };
    }

    public byte[] getData() throws IOException {
        InputStream in = getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
