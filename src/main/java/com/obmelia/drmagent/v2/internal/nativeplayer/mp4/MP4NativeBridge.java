package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import android.util.Pair;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.http.HttpRequests;
import com.obmelia.drmagent.v2.internal.pool.ObjectPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens MP4, PIFF and CFF files: reads their boxes into an {@link MP4Manifest} and
 * retrieves their fragments into pooled buffers.
 */
public final class MP4NativeBridge {
    /** Option flags of a manifest built for the native players. */
    public static final int DEFAULT_FLAGS = 1;

    /** The most bytes read from the start of a file to find its boxes. */
    private static final int HEAD_SIZE = 1024 * 1024;

    private static final Set<MP4Manifest> open = Collections.synchronizedSet(new HashSet<MP4Manifest>());

    private MP4NativeBridge() {
    }

    public static MP4Manifest createManifest(URI uri, DRMContentFormat format, int headerFlags, int options) {
        try {
            MP4Manifest manifest = new MP4Manifest(uri, format, fetch(uri, HEAD_SIZE, false));
            open.add(manifest);
            return manifest;
        } catch (IOException e) {
            throw new DRMAgentException("Could not read " + uri + ": " + e.getMessage(), DRMError.IO_ERROR, e);
        }
    }

    public static void releaseManifest(MP4Manifest manifest) {
        open.remove(manifest);
    }

    /**
     * Fetches the fragment at path (resolved against the manifest's URI) into a buffer of the
     * byte buffer pool, which the caller gives back.
     *
     * @return the buffer and the fragment's length
     */
    public static Pair<ByteBuffer, Integer> retrieveFragment(MP4Manifest manifest, String path, boolean cache) throws IOException {
        if (!open.contains(manifest)) {
            throw new DRMAgentException("Manifest is released", DRMError.INVALID_STATE);
        }
        byte[] data = fetch(manifest.getUri().resolve(path), 0, cache && DRMAgentNativeBridge.isHTTPCachingEnabledForThread());
        ByteBuffer buffer = (ByteBuffer) ObjectPool.getByteBufferPool().obtain(data.length);
        buffer.clear();
        buffer.put(data);
        return new Pair<ByteBuffer, Integer>(buffer, data.length);
    }

    /** Reads a file or HTTP resource, its first max bytes when max is above 0. */
    private static byte[] fetch(URI uri, int max, boolean cache) throws IOException {
        if (DRMAgentRuntime.isRemoteUri(uri)) {
            String key = CacheStore.toCacheKey(uri.toString());
            if (cache && CacheStore.contains(key)) {
                return CacheStore.get(key).getData();
            }
            HttpRequests.HttpRequestSpec spec = new HttpRequests.HttpRequestSpec(key, HttpRequests.HttpMethod.GET, uri.toURL(), max, true);
            spec.cacheEnabled = cache;
            return HttpRequests.execute(spec, null).data;
        }
        if (max <= 0) {
            return DRMAgentNativeBridge.readBytes(new FileInputStream(new File(uri.getPath())));
        }
        InputStream in = new FileInputStream(new File(uri.getPath()));
        try {
            byte[] data = new byte[max];
            int n = 0;
            for (int r; n < max && (r = in.read(data, n, max - n)) > 0; ) {
                n += r;
            }
            return Arrays.copyOf(data, n);
        } finally {
            in.close();
        }
    }
}
