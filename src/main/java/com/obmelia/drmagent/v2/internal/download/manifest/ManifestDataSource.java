/*
 * Turns the parsed manifest in a ManifestRequest into a CachedMediaInfo layout made of single-part
 * segments. It builds one video track whose representation matches the requested bit rate, plus
 * audio and subtitle tracks matched by language or name. Only the adaptation sets from
 * manifest.a(0) are searched, and the first match wins. prepareDownload builds the tracks in the
 * order video, audio, subtitles. createDownloader supplies the HttpFragmentFetcher that later
 * fetches each part.
 */
package com.obmelia.drmagent.v2.internal.download.manifest;

import com.obmelia.android.exoplayer.c.a.d;
import com.obmelia.android.exoplayer.c.a.g;
import com.obmelia.android.exoplayer.c.a.h;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.AudioTrack;
import com.obmelia.drmagent.v2.DRMContent.SubtitleTrack;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.HttpPartTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.PartTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Segment;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Track;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.VideoTrack;
import com.obmelia.drmagent.v2.internal.download.DownloadHelper;
import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.download.Downloader;
import com.obmelia.drmagent.v2.internal.download.HttpFragmentFetcher;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ManifestDataSource extends DownloadHelper {

    @Override
    protected String getCacheKey(final DownloadRequest request) {
        // The key comes from the raw URL string, while prepareDownload builds its key from the parsed URL's
        // string form.
        return CacheStore.toCacheKey(((ManifestRequest) request).url);
    }

    //Creates a segment with a single part
    private static Segment buildFragment(Track track, URL url, String target, float duration, int index, long offset, long length) {
        // Segment index is the position within its track; addRepresentation numbers segments from
        // 0 upward.
        Segment segment = new Segment(track);
        segment.duration = duration;
        segment.index = index;

        HttpPartTarget part = new HttpPartTarget();
        part.segment = segment;
        part.target = target;
        // Offset and length are narrowed to int, so values beyond the int range wrap. The -1 used
        // for whole-file parts stays -1.
        part.offset = (int) offset;
        part.length = (int) length;

        // The "@offset" suffix is added only for valid parts, so separate byte ranges of one file
        // get distinct cache names. For example, target "seg.mp4" with offset 500 becomes
        // "seg.mp4@500" before buildCacheName combines it with the manifest URL.
        segment.name = DownloadHelper.buildCacheName(url, target + (part.isValid() ? "@" + part.offset : ""));
        part.cacheName = segment.name;

        segment.parts = Arrays.asList(new PartTarget[] {
            part
            });
        return segment;
    }

    //Add all the segments related to a given representation (for video, audio and subtitles)
    private static void addRepresentation(URL url, h representation, long timescaleMS, Track track) {
        try {
            // Video tracks first get a segment for the manifest URL itself at index 0, which
            // shifts every later video index up by one.
            if (track instanceof VideoTrack) {
                track.addSegment(buildFragment(track, url, url.toString(), 0, 0, 0, 0));
            }

            // This branch adds a single whole-file segment for segmentBase.e, with a duration of
            // timescaleMS / 1e6f. Its index is 1 for video and 0 otherwise.
            if (representation instanceof h.b) {
                h.b segmentBase = (h.b) representation;
                track.addSegment(buildFragment(track, url, segmentBase.e.toString(), timescaleMS / 1e6f, track instanceof VideoTrack ? 1 : 0, -1, -1));
            } else {
                // A whole-file segment with zero duration comes first, then one ranged segment per
                // index entry. Video numbers them 1, then 2 onward; other tracks number them 0,
                // then 1 onward.
                track.addSegment(buildFragment(track, url, representation.c().b(), 0, track instanceof VideoTrack ? 1 : 0, -1, -1));

                //Find the segment for timescaleMS
                com.obmelia.android.exoplayer.c.b index = representation.e();
                int firstSegment = index.a();
                int lastSegment = index.a(timescaleMS * 1000);
                // The bounds are inclusive. For example, an audio track with firstSegment 5 and
                // lastSegment 7 gets segments 1, 2 and 3. If lastSegment is below firstSegment, no
                // ranged segments are added.
                for (int seg = firstSegment; seg <= lastSegment; seg++) {
                    g segment = index.b(seg);
                    track.addSegment(buildFragment(track, url, segment.b(),
                            index.a(seg, timescaleMS) / 1e6f, seg - firstSegment + (track instanceof VideoTrack ? 2 : 1), segment.a, segment.b));
                }
            }
        } catch (Exception e) {
            // Every failure is reported as UNEXPECTED_CONTENT_ERROR. This includes a null
            // representation, which fails in the else branch with NullPointerException after a
            // video track has already received its manifest segment.
            throw new DRMAgentException(e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
        }
    }

    //Add all video segments related to the desired quality level
    private static VideoTrack buildVideoStream(URL url, ManifestRequest request) {
        // The second argument is the manifest's field b divided by 1000.
        final VideoTrack videoTrack = new VideoTrack(request.videoQuality, request.manifest.b / 1000L);

        d manifest = request.manifest;
        VideoQualityLevel videoQuality = request.videoQuality;

        // A representation is selected only when c.b contains "video" and c.c_3 equals the
        // requested bitRate exactly. The labelled break leaves both loops at the first such match.
        h selected = null;
        AdaptationOutter:
            for (com.obmelia.android.exoplayer.c.a.a_2 adaptationSet : manifest.a(0).c) {
                for (h representation : adaptationSet.c) {
                    if (representation.c.b.contains("video")
                            && representation.c.c_3 == videoQuality.bitRate) {
                        selected = representation;
                        break AdaptationOutter;
                    }
                }
            }

        // selected is still null when nothing matched, and it is passed on anyway.
        addRepresentation(url, selected, request.manifest.b(0), videoTrack);

        return videoTrack;
    }

    //Find the desired audio representation
    private static h findAudioRepresentation(d manifest, AudioTrack audioTrack) {
        // Language is compared first, then name; null fields fail their own guard instead of
        // throwing. The first audio representation matching either one is returned, or null.
        h selected = null;
        AdaptationOutter:
            for (com.obmelia.android.exoplayer.c.a.a_2 adaptationSet : manifest.a(0).c) {
                for (h representation : adaptationSet.c) {
                    if (representation.c.b.contains("audio")
                            && (representation.c.j != null && representation.c.j.equals(audioTrack.language) || representation.c.a != null && representation.c.a.equals(audioTrack.name))) {
                        selected = representation;
                        break AdaptationOutter;
                    }
                }
            }
        return selected;
    }

    //Add all audio segments for all desired tracks
    private static Map<AudioTrack, CachedMediaInfo.AudioTrack> buildAudioTracks(URL url, ManifestRequest request) {
        // Requested tracks with no matching representation are left out of the map.
        Map<AudioTrack, CachedMediaInfo.AudioTrack> result = new HashMap<AudioTrack, CachedMediaInfo.AudioTrack>();

        for (AudioTrack audioTrack : request.audioTracks) {
            h selected = findAudioRepresentation(request.manifest, audioTrack);
            if (selected != null) {
                CachedMediaInfo.AudioTrack track = new CachedMediaInfo.AudioTrack(audioTrack);
                addRepresentation(url, selected, request.manifest.b(0), track);
                result.put(audioTrack, track);
            }
        }

        //No matching audio representation: fall back to the default audio track
        if (result.isEmpty()) {
            // The fallback track gets no segments, because addRepresentation is not called for it.
            result.put(DRMContent.singleAudioTrack, new CachedMediaInfo.AudioTrack(DRMContent.singleAudioTrack));
        }

        return result;
    }

    //Find the desired subtitle representation
    private static h findSubtitleRepresentation(d manifest, SubtitleTrack subtitleTrack) {
        // The codec field must equal "wvtt" exactly, and language or name is matched as for audio.
        h selected = null;
        AdaptationOutter:
            for (com.obmelia.android.exoplayer.c.a.a_2 adaptationSet : manifest.a(0).c) {
                for (h representation : adaptationSet.c) {
                    if (representation.c.i.equals("wvtt")
                            && (representation.c.j != null && representation.c.j.equals(subtitleTrack.language) || representation.c.a != null && representation.c.a.equals(subtitleTrack.name))) {
                        selected = representation;
                        break AdaptationOutter;
                    }
                }
            }
        return selected;
    }

    //Add all subtitle segments for all desired tracks
    private static Map<SubtitleTrack, CachedMediaInfo.SubtitleTrack> buildSubtitleTracks(URL url, ManifestRequest request) {
        // A null list yields an immutable empty map. Unlike audio, there is no fallback when
        // nothing matches.
        if (request.subtitleTracks == null) {
            return Collections.emptyMap();
        }

        Map<SubtitleTrack, CachedMediaInfo.SubtitleTrack> result = new HashMap<SubtitleTrack, CachedMediaInfo.SubtitleTrack>();

        for (SubtitleTrack subtitleTrack : request.subtitleTracks) {
            h selected = findSubtitleRepresentation(request.manifest, subtitleTrack);
            if (selected != null) {
                CachedMediaInfo.SubtitleTrack track = new CachedMediaInfo.SubtitleTrack(subtitleTrack);
                addRepresentation(url, selected, request.manifest.b(0), track);
                result.put(subtitleTrack, track);
            }
        }

        return result;
    }

    @Override
    public CachedMediaInfo prepareDownload(DownloadRequest downloadRequest) throws IOException {
        ManifestRequest request = (ManifestRequest) downloadRequest;
        URL url = new URL(request.url);

        // The key is built from the parsed URL's string form.
        final String cacheKey = CacheStore.toCacheKey(url.toString());
        final CachedMediaInfo cachedMediaInfo = CacheStore.openMediaInfo(cacheKey, url);

        // Each builder scans the manifest again. An exception from the video step stops the method
        // before the audio and subtitle tracks are set.
        cachedMediaInfo.setVideoTrack(buildVideoStream(url, request));
        cachedMediaInfo.setAudioTracks(buildAudioTracks(url, request));
        cachedMediaInfo.setSubtitleTracks(buildSubtitleTracks(url, request));

        return cachedMediaInfo;
    }

    @Override
    public Downloader.DownloadResult createDownloader(final DownloadRequest downloadRequest) {
        // Each call returns a new fetcher with its own rate limit, starting at unlimited.
        return new HttpFragmentFetcher();
    }

}
