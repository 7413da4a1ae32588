package com.obmelia.drmagent.v2.internal.download;

import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

/**
 * What a download helper hands to DownloadHelperBase to fetch the parts of its segments into the cache.
 */
public final class Downloader {

    private Downloader() {
    }

    public interface DownloadResult {

        /**
         * @param bps the maximum throughput in bits per second (Long.MAX_VALUE: none)
         */
        void setRateLimit(long bps);

        /**
         * Fetches the part into the cache (unless it is there already), adding what was downloaded to the fragment.
         */
        void loadFragment(CachedMediaInfo.PartTarget target, QOSInfo.MediaFragment fragment) throws InterruptedException;
    }
}
