/*
 * Makes the whole progressive file one video segment with a single HTTP part whose cache name is
 * the segment's own. The requested audio tracks are kept without segments because their data is in
 * the same file. DownloadHelperBase therefore fetches everything as a single group.
 */
package com.obmelia.drmagent.v2.internal.download.piff;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.download.DownloadHelper;
import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.download.Downloader;
import com.obmelia.drmagent.v2.internal.download.HttpFragmentFetcher;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out the download of a progressive PIFF/CFF file: one segment holding the whole file, cached under the
 * "GET: url" name that DownloadAndPlayHttpDataSource reads it by.
 */
public final class PiffDownloadHelper extends DownloadHelper {

    @Override
    protected final String getCacheKey(DownloadRequest request) {
        return CacheStore.toCacheKey(((PiffRequest) request).manifest.getUri().toString());
    }

    @Override
    public final CachedMediaInfo prepareDownload(DownloadRequest request) throws IOException {
        String uri = ((PiffRequest) request).manifest.getUri().toString();
        // URI.toURL throws MalformedURLException, an IOException, when no URL can be built, and
        // IllegalArgumentException when the URI is not absolute.
        CachedMediaInfo info = CacheStore.openMediaInfo(getCacheKey(request), ((PiffRequest) request).manifest.getUri().toURL());

        CachedMediaInfo.VideoTrack videoTrack = new CachedMediaInfo.VideoTrack(request.videoQuality, 0);
        CachedMediaInfo.Segment segment = new CachedMediaInfo.Segment(videoTrack);
        segment.index = 0;
        segment.duration = 0;
        segment.name = CacheStore.requestEntry(uri, "GET: " + uri, null);
        CachedMediaInfo.HttpPartTarget part = new CachedMediaInfo.HttpPartTarget();
        part.segment = segment;
        part.target = uri;
        // The part and the segment share one cache name, so fetching the part fills the segment's
        // entry.
        part.cacheName = segment.name;
        segment.parts.add(part);
        videoTrack.addSegment(segment);
        info.setVideoTrack(videoTrack);

        // The audio is in the same file.
        Map<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack> audioTracks = new HashMap<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack>();
        for (DRMContent.AudioTrack track : request.audioTracks) {
            // These tracks have no segments, so the only download group holds just the video
            // segment.
            audioTracks.put(track, new CachedMediaInfo.AudioTrack(track));
        }
        info.setAudioTracks(audioTracks);
        return info;
    }

    @Override
    public final Downloader.DownloadResult createDownloader(DownloadRequest request) {
        return new HttpFragmentFetcher();
    }
}
