/*
 * Builds the CachedMediaInfo for an HLS download from the request's master playlist. It makes one
 * video track from the chosen variant's media playlist and one audio track per requested audio
 * track, and gives each segment an HTTP part for its URL. The first segment of each track also
 * carries the playlists it came from, so fetching that segment stores them too. All cache names
 * are built under the master URL.
 */
package com.obmelia.drmagent.v2.internal.download.hls;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.download.DownloadHelper;
import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.download.Downloader;
import com.obmelia.drmagent.v2.internal.download.HttpFragmentFetcher;
import com.obmelia.drmagent.v2.internal.subtitle.MediaSegment;
import com.obmelia.drmagent.v2.internal.subtitle.playlist.HlsPlaylist;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Lays out an HLS download: the media segments of the variant at the requested bit rate (the first segment also holds
 * the playlists), and those of the requested audio renditions. Cache names are keyed by the segment URL under the
 * master playlist, as DownloadAndPlayHttpDataSource looks them up.
 */
public final class HlsDownloadHelper extends DownloadHelper {

    @Override
    protected final String getCacheKey(DownloadRequest request) {
        // The request must be an HlsRequest; both the key and the stored information come from the
        // master playlist URL.
        return CacheStore.toCacheKey(((HlsRequest) request).playlist.url.toString());
    }

    @Override
    public final CachedMediaInfo prepareDownload(DownloadRequest request) throws IOException {
        HlsPlaylist master = ((HlsRequest) request).playlist;
        CachedMediaInfo info = CacheStore.openMediaInfo(getCacheKey(request), master.url);

        HlsPlaylist media = master;
        // Takes the first variant, then any variant whose bandwidth equals the requested bit rate,
        // with the last match winning. For variants of 800000, 1500000 and 3000000, a request of
        // 1500000 takes the second and a request of 2000000 takes the first. request.videoQuality
        // must be set.
        if (master.master) {
            HlsPlaylist.Variant selected = null;
            for (HlsPlaylist.Variant variant : master.variants) {
                if (selected == null || variant.bandwidth == request.videoQuality.bitRate) {
                    selected = variant;
                }
            }
            if (selected == null) {
                throw new DRMAgentException("No variant in the playlist", DRMError.MEDIA_NO_STREAMS_AVAILABLE);
            }
            // A playlist that is not a master is used directly as the media playlist.
            media = master.getMediaPlaylist(selected.uri);
        }
        CachedMediaInfo.VideoTrack videoTrack = new CachedMediaInfo.VideoTrack(request.videoQuality, 0);
        addSegments(master.url, media, videoTrack);
        // The first video segment also gets the media playlist and, for a master, the master
        // playlist as extra parts after its own segment URL.
        addPart(master.url, media.url, videoTrack.getSegments().get(0));
        if (media != master) {
            addPart(master.url, master.url, videoTrack.getSegments().get(0));
        }
        info.setVideoTrack(videoTrack);

        Map<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack> audioTracks = new HashMap<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack>();
        for (DRMContent.AudioTrack track : request.audioTracks) {
            CachedMediaInfo.AudioTrack audioTrack = new CachedMediaInfo.AudioTrack(track);
            for (HlsPlaylist.Rendition rendition : master.renditions) {
                // An audio rendition matches by name or by language, and the first match with a
                // URI is used. A requested track with no match is still stored, with no segments.
                if ("AUDIO".equals(rendition.type) && rendition.uri != null
                        && (rendition.name != null && rendition.name.equals(track.name) || rendition.language != null && rendition.language.equals(track.language))) {
                    HlsPlaylist audio = master.getMediaPlaylist(rendition.uri);
                    addSegments(master.url, audio, audioTrack);
                    addPart(master.url, audio.url, audioTrack.getSegments().get(0));
                    break;
                }
            }
            audioTracks.put(track, audioTrack);
        }
        info.setAudioTracks(audioTracks);
        return info;
    }

    /**
     * Numbers segments from 0 in playlist order, and the segment name equals its part's cache
     * name. A playlist without segments fails the whole preparation with
     * MEDIA_NO_STREAMS_AVAILABLE.
     */
    private static void addSegments(URL root, HlsPlaylist playlist, CachedMediaInfo.Track track) {
        int index = 0;
        for (MediaSegment mediaSegment : playlist.segments) {
            CachedMediaInfo.Segment segment = new CachedMediaInfo.Segment(track);
            segment.index = index++;
            segment.duration = mediaSegment.getTotalDuration();
            segment.name = buildCacheName(root, mediaSegment.getSegmentUrl().toString());
            addPart(root, mediaSegment.getSegmentUrl(), segment);
            track.addSegment(segment);
        }
        if (track.getSegments().isEmpty()) {
            throw new DRMAgentException("No media segment in " + playlist.url, DRMError.MEDIA_NO_STREAMS_AVAILABLE);
        }
    }

    /**
     * The cache name is built from the root (master) URL and the target text.
     */
    private static void addPart(URL root, URL target, CachedMediaInfo.Segment segment) {
        CachedMediaInfo.HttpPartTarget part = new CachedMediaInfo.HttpPartTarget();
        part.segment = segment;
        part.target = target.toString();
        part.cacheName = buildCacheName(root, part.target);
        segment.parts.add(part);
    }

    @Override
    public final Downloader.DownloadResult createDownloader(DownloadRequest request) {
        // Each download gets a new fetcher, so a rate limit set on one does not carry over to the
        // next.
        return new HttpFragmentFetcher();
    }
}
