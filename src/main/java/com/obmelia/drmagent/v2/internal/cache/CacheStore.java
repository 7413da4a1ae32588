package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The content cache on disk, under the agent's content cache path. Each content has a folder named by its cache key
 * (toCacheKey of its URI) holding its CachedMediaInfo ("info") and one file per stored response. A response's cache
 * name is "contentKey/requestKey" (65 characters), as CachedMediaInfo's parts store it; any other name is hashed to a
 * file at the top of the cache.
 */
public final class CacheStore {

    /** Name used where the stored data gives none. */
    public static String defaultName = "default";

    private static final String INFO = "info";

    private static String cachePath;

    /** Names of the entries being written; they are not ready to be read. */
    private static final Set<String> writing = Collections.synchronizedSet(new HashSet<String>());

    private CacheStore() {
    }

    /**
     * Sets the cache folder; without it the agent configuration's content cache path is used.
     */
    public static void setCachePath(String path) {
        cachePath = path;
    }

    private static File root() {
        String path = cachePath;
        if (path == null) {
            path = DRMAgent.DRMAgentFactory.getInstance().getDRMAgentConfiguration().getContentCachePath();
        }
        if (path == null) {
            throw new DRMAgentException("No content cache path configured", DRMError.INVALID_STATE);
        }
        return new File(path);
    }

    private static String md5(String value) {
        try {
            StringBuilder result = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"))) {
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (Exception e) {
            throw new DRMAgentException(e.getMessage(), DRMError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * @return the cache key of the content at this URI
     */
    public static String toCacheKey(String uri) {
        return md5(uri);
    }

    public static String getCachePath(String uri) {
        return toCacheKey(uri);
    }

    /**
     * @return the cache name of the response to the request (e.g. "GET: url") made for the content at rootUri
     */
    public static String requestEntry(String rootUri, String request, Map<String, String> headers) {
        return toCacheKey(rootUri) + "/" + md5(headers == null ? request : request + headers);
    }

    private static File fileFor(String name) {
        if (name.length() == 65 && name.charAt(32) == '/') {
            return new File(root(), name);
        }
        return new File(root(), md5(name));
    }

    private static File infoFile(String key) {
        return new File(new File(root(), key), INFO);
    }

    // ---- responses

    public static boolean isCached(String name) {
        return name != null && !writing.contains(name) && fileFor(name).isFile();
    }

    public static boolean isCached(CachedMediaInfo.PartTarget target) {
        return isCached(target.cacheName);
    }

    public static boolean contains(String name) {
        return isCached(name);
    }

    public static boolean isAvailable(String name) {
        return isCached(name);
    }

    /**
     * @return false while the entry is being written
     */
    public static boolean isReady(String name) {
        return !writing.contains(name);
    }

    /**
     * Starts writing an entry; storeStream fills it.
     */
    public static CacheEntry createEntry(String name, String method, int expectedStatus, String contentType, int status, byte[] headers) {
        writing.add(name);
        return new CacheEntry(name, fileFor(name), 0, -1);
    }

    /**
     * Writes the stream into the entry (through a temporary file, so a reader never sees part of it).
     *
     * @return the number of bytes stored
     */
    public static long storeStream(CacheEntry entry, InputStream in, int status) throws IOException {
        try {
            File tmp = new File(entry.file.getPath() + ".tmp");
            tmp.getParentFile().mkdirs();
            long size = 0;
            OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp));
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer, 0, buffer.length)) >= 0) {
                    out.write(buffer, 0, n);
                    size += n;
                    if (Thread.currentThread().isInterrupted()) {
                        throw new java.io.InterruptedIOException("Interrupted while storing " + entry.name);
                    }
                }
            } finally {
                out.close();
            }
            if (!tmp.renameTo(entry.file)) {
                tmp.delete();
                throw new IOException("Could not store cache entry " + entry.name);
            }
            return size;
        } finally {
            writing.remove(entry.name);
        }
    }

    /**
     * @param range the byte range to read (position d, length e or -1), or null for the whole entry
     */
    public static CacheEntry openEntry(String name, com.obmelia.android.exoplayer.h.h range) {
        if (!isCached(name)) {
            throw new DRMAgentException("No cached data for " + name, DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
        }
        return range == null ? new CacheEntry(name, fileFor(name), 0, -1) : new CacheEntry(name, fileFor(name), range.d, range.e);
    }

    public static CacheEntry get(String name) {
        return openEntry(name, null);
    }

    /**
     * Entries are plain files that stay readable while they are open: nothing is held for a reader.
     */
    public static void release(String name) {
    }

    public static void evict(String name) {
        fileFor(name).delete();
    }

    // ---- contents

    public static boolean exists(String key) {
        return infoFile(key).isFile();
    }

    /**
     * @return the stored media information of the content, or a new one for url
     */
    public static CachedMediaInfo openMediaInfo(String key, URL url) throws IOException {
        if (exists(key)) {
            return getMetadata(key);
        }
        CachedMediaInfo info = new CachedMediaInfo();
        info.cacheName = key;
        info.rootUrl = url;
        info.setCreatedTime(System.currentTimeMillis());
        return info;
    }

    public static synchronized CachedMediaInfo getMetadata(String key) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(infoFile(key))));
            try {
                return (CachedMediaInfo) CacheInfo.read(in, key);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DRMAgentException("Error reading cache information: " + e.getMessage(), DRMError.CACHE_CONSISTENCY_ERROR, e);
        }
    }

    public static synchronized void save(CacheInfo info) throws IOException {
        File file = infoFile(info.cacheName);
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        info.setAccessedTime(System.currentTimeMillis());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
        try {
            info.write(out);
        } finally {
            out.close();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Could not store cache information " + info.cacheName);
        }
    }

    public static DRMCacheInfo getCacheInfo(String key) {
        CachedMediaInfo info = getMetadata(key);
        List<DRMContent.AudioTrack> audioTracks = new ArrayList<DRMContent.AudioTrack>();
        for (CachedMediaInfo.AudioTrack track : info.getAudioTracks().values()) {
            audioTracks.add(track.getTrack());
        }
        List<DRMContent.SubtitleTrack> subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>();
        for (CachedMediaInfo.SubtitleTrack track : info.getSubtitleTracks().values()) {
            subtitleTracks.add(track.getTrack());
        }
        try {
            // durations in milliseconds
            return new DRMCacheInfo(info.rootUrl.toURI(), key, info.isComplete() ? DRMCacheState.COMPLETE : DRMCacheState.PARTIAL,
                    info.getVideoTrack().getQualityLevel(), audioTracks, subtitleTracks, (long) (info.getTotalDuration() * 1000),
                    (long) (info.getCachedDuration() * 1000), info.getAccessedTime(), infoFile(key).lastModified());
        } catch (java.net.URISyntaxException e) {
            throw new DRMAgentException(e.getMessage(), DRMError.CACHE_CONSISTENCY_ERROR, e);
        }
    }

    public static DRMCacheInfo readCacheInfo(String key) {
        return getCacheInfo(key);
    }

    /**
     * Checks that every segment marked cached has all its parts stored. Silently, such segments are marked not cached
     * again (a later download fetches them); otherwise the first one found fails.
     */
    public static boolean checkIntegrity(String key, boolean silent) {
        CachedMediaInfo info = getMetadata(key);
        List<CachedMediaInfo.Track> tracks = new ArrayList<CachedMediaInfo.Track>();
        tracks.add(info.getVideoTrack());
        tracks.addAll(info.getAudioTracks().values());
        tracks.addAll(info.getSubtitleTracks().values());
        boolean intact = true;
        for (CachedMediaInfo.Track track : tracks) {
            for (CachedMediaInfo.Segment segment : track.getSegments()) {
                for (CachedMediaInfo.PartTarget part : segment.parts) {
                    if (segment.cached && !isCached(part)) {
                        if (!silent) {
                            throw new DRMAgentException("Cached data missing for segment " + segment.index, DRMError.CACHE_CONSISTENCY_ERROR);
                        }
                        segment.cached = false;
                        intact = false;
                    }
                }
            }
        }
        if (!intact) {
            try {
                save(info);
            } catch (IOException e) {
                throw new DRMAgentException(e.getMessage(), DRMError.IO_FILE_WRITE_ERROR, e);
            }
        }
        return intact;
    }

    public static long getSize(String key) {
        long size = 0;
        File[] files = new File(root(), key).listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        return size;
    }

    public static synchronized void delete(String key) {
        File folder = new File(root(), key);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        folder.delete();
    }

    public static CacheIndex getIndex() {
        CacheIndex index = new CacheIndex();
        File[] folders = root().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (new File(folder, INFO).isFile()) {
                    index.entries.add(folder.getName());
                }
            }
        }
        return index;
    }
}
