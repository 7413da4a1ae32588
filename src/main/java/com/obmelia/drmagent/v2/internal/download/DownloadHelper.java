package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A format's part of a download: it lays out the content's tracks, segments and parts in a CachedMediaInfo and gives
 * the fetcher of those parts. DownloadHelperBase runs the download.
 */
public abstract class DownloadHelper {

    /**
     * @return the cache key of the content the request downloads
     */
    protected abstract String getCacheKey(DownloadRequest request);

    public abstract CachedMediaInfo prepareDownload(DownloadRequest request) throws IOException;

    public abstract Downloader.DownloadResult createDownloader(DownloadRequest request);

    /**
     * @return the cache name of target (a URL or URL@offset) fetched for the content at url
     */
    public static String buildCacheName(URL url, String target) {
        return CacheStore.requestEntry(url.toString(), target, null);
    }

    /**
     * @return target resolved against base
     */
    public static String resolve(URL base, String target) {
        try {
            return new URL(base, target).toString();
        } catch (MalformedURLException e) {
            return target;
        }
    }
}
