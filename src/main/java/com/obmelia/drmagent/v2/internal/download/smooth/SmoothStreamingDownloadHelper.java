/*
 * Turns a parsed Smooth Streaming manifest into a CachedMediaInfo download plan. The chunks of the
 * driving stream are grouped into segments of up to chunksPerRequest chunks, and each segment gets
 * HTTP part targets for the chosen video quality level, every requested audio track and every
 * requested subtitle track. prepareDownload walks the driving stream once and keeps one
 * TrackCursor per audio or subtitle track, so each track's chunk list is consumed in order from
 * one group to the next. addChunkRequests turns a chunk list into cache-named part targets, and
 * createDownloader supplies the HttpFragmentFetcher that fetches them.
 */
package com.obmelia.drmagent.v2.internal.download.smooth;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.cache.CacheStore;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.HttpPartTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.PartTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.Segment;
import com.obmelia.drmagent.v2.internal.cache.CachedMediaInfo.VideoTrack;
import com.obmelia.drmagent.v2.internal.download.DownloadHelper;
import com.obmelia.drmagent.v2.internal.download.Downloader;
import com.obmelia.drmagent.v2.internal.download.DownloadRequest;
import com.obmelia.drmagent.v2.internal.download.HttpFragmentFetcher;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothChunkUtils;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest.ChunkInfo;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest.QualityLevel;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest.StreamElement;
import com.obmelia.drmagent.v2.internal.util.DrmRuntimeInit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public final class SmoothStreamingDownloadHelper extends DownloadHelper
{

    /**
     * Pairs a requested track with a position in its stream's chunk list. The iterator lives
     * across groups, so consumption resumes where the previous group stopped. track is set only
     * for audio cursors, because only the leftover-audio pass needs to map a cursor back to its
     * track.
     */
    private final class TrackCursor
    {
        DRMContent.AudioTrack track;
        ListIterator<SmoothManifest.ChunkInfo> iterator;
    }
    
    public static String TAG = "SmoothStreamingDownloadHelper";

    /**
     * Derives the key from the manifest URI exactly as prepareDownload does, so both refer to the
     * same cached media info. The cast requires the request to be a SmoothStreamingRequest.
     */
    @Override
    protected final String getCacheKey(DownloadRequest request)
    {
        return CacheStore.toCacheKey(((SmoothStreamingRequest) request).manifest.getUri().toString());
    }
    
    @Override
    public final CachedMediaInfo prepareDownload(DownloadRequest request) throws IOException
    {
        SmoothStreamingRequest requestManifest = (SmoothStreamingRequest) request;
        SmoothManifest manifest = requestManifest.manifest;
        // The group size is also the divisor for fileIndex, so it must be at least 1; zero makes
        // that division throw ArithmeticException.
        final int chunksPerRequest = requestManifest.chunksPerRequest;

        // Generate media information for caching purposes
        String cacheKey = CacheStore.toCacheKey(manifest.getUri().toString());
        // Every track built below is attached to this object, which is returned at the end.
        CachedMediaInfo mediaInfo = CacheStore.openMediaInfo(cacheKey, manifest.getUri().toURL());
        
        boolean audioOnly = false;
            
        // check whether only audio should be prepared
        if (requestManifest.videoQuality == DRMContent.audioOnlyVideoQualityLevel)
        {
            audioOnly = true;
            DRMAgentRuntime.logDebug(TAG, "Detected audio-only video quality level, will prepare only audio for download");
        }
        
        // In audio-only mode the audio-only stream drives the grouping and no video parts are
        // added. The video track and its segments are still created, and they carry the timeline
        // and file indexes.
        StreamElement streamElement = audioOnly ? manifest.getAudioOnlyStream() : manifest.getVideoStream();
        
        // Duration in seconds is the stream duration in timescale ticks divided by the timescale.
        // For example, 1,200,000,000 ticks at a timescale of 10,000,000 gives 120.0. The float
        // cast binds to the duration, so fractional seconds survive the division.
        VideoTrack videoTrack = new VideoTrack(requestManifest.videoQuality, (float) streamElement.getDuration() / streamElement.getTimeScale().intValue());
        mediaInfo.setVideoTrack(videoTrack);
        
        // create the audio tracks
        Map<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack> audioTracksToDownload = new HashMap<DRMContent.AudioTrack, CachedMediaInfo.AudioTrack>();
        mediaInfo.setAudioTracks(audioTracksToDownload);

        Map<DRMContent.AudioTrack, TrackCursor> audioCursors = new HashMap<DRMContent.AudioTrack, TrackCursor>();
        Map<DRMContent.SubtitleTrack, CachedMediaInfo.SubtitleTrack> subtitleTracksToDownload = new HashMap<DRMContent.SubtitleTrack, CachedMediaInfo.SubtitleTrack>();
        mediaInfo.setSubtitleTracks(subtitleTracksToDownload);
        Map<DRMContent.SubtitleTrack, TrackCursor> subtitleCursors = new HashMap<DRMContent.SubtitleTrack, TrackCursor>();
        
        long start = System.currentTimeMillis();

        // here we group chunks based on how many chunks should be downloaded per request
        int chunkNumInFile = 0;
        List<ChunkInfo> chunks = streamElement.getChunks();
        // File numbering starts from the first chunk's own index, not from zero. An empty chunk
        // list makes get(0) throw IndexOutOfBoundsException.
        chunkNumInFile = chunks.get(0).getIndex();
        double totalDuration = streamElement.getTotalDuration();
        final double averageChunkDuration = totalDuration / chunks.size();
        final double targetDuration = streamElement.getMaxChunkDuration() * chunksPerRequest;
        
        if (DRMAgentRuntime.isDebugEnabled())
        {
            DRMAgentRuntime.logDebug(TAG, "Total duration: " + totalDuration);
            DRMAgentRuntime.logDebug(TAG, "Number of chunks: " + chunks.size());
            DRMAgentRuntime.logDebug(TAG, "Average Chunk Duration: " + averageChunkDuration);
            DRMAgentRuntime.logDebug(TAG, "Max Chunk Duration: " + streamElement.getMaxChunkDuration());
            DRMAgentRuntime.logDebug(TAG, "Target Duration: " + targetDuration);
        }

        int actualTargetDuration = (int) Math.ceil(targetDuration);
        DRMAgentRuntime.logDebug(TAG, "Actual target duration: " + actualTargetDuration);

        long endTime = 0L; 
        int chunkCount = 0;
        final Integer timeScale = streamElement.getTimeScale();
        
        ListIterator<ChunkInfo> it = chunks.listIterator();
        while (it.hasNext())
        {
            // Each pass takes one chunk plus up to chunksPerRequest minus one following chunks.
            // With 10 chunks and chunksPerRequest 3, the groups hold 3, 3, 3 and 1 chunks.
            ChunkInfo ci = it.next();
            
            long chunkLength = ci.getDuration();
            
            // combine up to chunksPerRequest chunks into one segment
            List<ChunkInfo> cis = new ArrayList<ChunkInfo>();
            cis.add(ci);
            // When this loop ends, chunkCount equals the number of chunks in the group. The value
            // is reused to size the subtitle group and to advance chunkNumInFile.
            for (chunkCount = 1; it.hasNext() && chunkCount < chunksPerRequest; chunkCount++)
            {
                ChunkInfo nextChunk = it.next();
                chunkLength += nextChunk.getDuration();
                cis.add(nextChunk);
            }

            // generate segment info
            int fileIndex = chunkNumInFile / chunksPerRequest;
            // The group's summed ticks are divided by the timescale. For example, three
            // 20,000,000-tick chunks at a timescale of 10,000,000 give 6.0 seconds.
            float duration = (float) chunkLength / timeScale;
            
            // The segment name is keyed on the file index, not on a chunk URI. The audio and
            // subtitle segments of this group reuse the same name, so every track's segments line
            // up group by group.
            String idempotentQueryParamPart = "GET: " + fileIndex;
            String cName = CacheStore.requestEntry(manifest.getUri().toString(), idempotentQueryParamPart, null);
            
            Segment segment = new Segment(videoTrack);
            segment.cached = false;
            segment.index = fileIndex;
            segment.duration = duration;
            segment.name = cName;
            
            // determine qualityLevel to download
            if (!audioOnly)
            {
                // Video parts are added only outside audio-only mode, for the level found by the
                // requested bitrate.
                QualityLevel qualityLevel = manifest.findQualityLevel(requestManifest.videoQuality.bitRate, null, null);
                addChunkRequests(manifest, streamElement, qualityLevel, cis, segment);
            }
            
            // add the information such as the parts etc.
            videoTrack.addSegment(segment);
            
            // now add the separate audio tracks
            for (DRMContent.AudioTrack at : requestManifest.audioTracks)
            {
                // determine the audio stream name, null selects the default audio stream
                String smAudioStreamName = null;
                // Both placeholder tracks, defaultAudioTrack and singleAudioTrack, resolve to the
                // null name. Any other track is looked up by its own name.
                if (at.equals(DRMContent.defaultAudioTrack) || at.equals(DRMContent.singleAudioTrack))
                {
                    smAudioStreamName = null;
                }
                else
                {
                    smAudioStreamName = at.name;
                }

                // get corresponding element to build that request for
                SmoothManifest.StreamElement audioStream = manifest.getAudioStream(smAudioStreamName);
                
                // create or find existing element
                CachedMediaInfo.AudioTrack audioTrack = audioTracksToDownload.get(at);
                // The entry is created when the first group is processed and reused afterwards, so
                // every later group appends to the same audio track.
                if (audioTrack == null)
                {
                    audioTrack = new CachedMediaInfo.AudioTrack(at);
                    audioTracksToDownload.put(at, audioTrack);
                }

                // The audio segment copies the video segment's index, duration and cache name.
                Segment asegment = new Segment(audioTrack);
                asegment.cached = false;
                asegment.index = fileIndex;
                asegment.duration = duration;
                asegment.name = cName;
                
                TrackCursor ac = audioCursors.get(at);
                if (ac == null)
                {
                    ac = new TrackCursor();
                    audioCursors.put(at, ac);
                    ac.track = at;
                    // The cursor is created only once per track, so later groups continue from
                    // where earlier selections left the iterator.
                    ac.iterator = audioStream.getChunks().listIterator();
                }
                
                // audio chunks covering the time range of the first chunk of this segment
                List<ChunkInfo> audioChunks = SmoothChunkUtils.selectChunks(ac.iterator, ci.getStartTime(), chunkLength);

                // quality level of the audio stream
                QualityLevel audioQualityLevel = manifest.findTrackQualityLevel(smAudioStreamName, 0);
                // The chunks come from a window that starts at the group's first chunk start time
                // and spans chunkLength, the whole group's summed duration in ticks of the driving
                // stream. The level is found with findTrackQualityLevel called with the same name
                // and 0.
                addChunkRequests(manifest, audioStream, audioQualityLevel, audioChunks, asegment);
                
                audioTrack.addSegment(asegment);
            }
            
            // now add the separate subtitle tracks
            if (requestManifest.subtitleTracks != null)
            {
                // A null subtitle list skips subtitles entirely.
                for (DRMContent.SubtitleTrack st : requestManifest.subtitleTracks)
                {
                    // find structure with entries
                    CachedMediaInfo.SubtitleTrack subtitleTrack = subtitleTracksToDownload.get(st);
                    if (subtitleTrack == null)
                    {
                        subtitleTrack = new CachedMediaInfo.SubtitleTrack(st);
                        subtitleTracksToDownload.put(st, subtitleTrack);
                    }
                    
                    // The subtitle stream is looked up by the track's name on every group.
                    SmoothManifest.StreamElement subtitleStream = manifest.getSubtitleStream(st.name);

                    TrackCursor sc = subtitleCursors.get(st);
                    if (sc == null)
                    {
                        sc = new TrackCursor();
                        subtitleCursors.put(st, sc);
                        // Unlike the audio cursors, subtitle cursors leave track unset.
                        sc.iterator = subtitleStream.getChunks().listIterator();
                    }

                    // up to one subtitle chunk per video chunk of this segment
                    if (sc.iterator.hasNext())
                    {
                        // Subtitles are paired by position, up to chunkCount chunks per group, not
                        // by time. Once the stream runs out, later groups get no subtitle segment.
                        List<ChunkInfo> subtitleChunks = new ArrayList<ChunkInfo>();
                        // For example, with groups of 3, 3 and 1 chunks and a subtitle stream of 5
                        // chunks, the first group gets 3 subtitle chunks, the second gets 2 and
                        // the third gets no subtitle segment.
                        for (int i = 0; i < chunkCount && sc.iterator.hasNext(); i++)
                        {
                            subtitleChunks.add(sc.iterator.next());
                        }
                        if (!subtitleChunks.isEmpty())
                        {
                            Segment subtitleSegment = new Segment(subtitleTrack);
                            subtitleSegment.cached = false;
                            subtitleSegment.index = fileIndex;
                            subtitleSegment.duration = duration;
                            subtitleSegment.name = cName;
                            // The first quality level of the subtitle stream is always used. A
                            // stream without quality levels makes this get(0) throw.
                            QualityLevel subtitleQualityLevel = subtitleStream.getQualityLevels().get(0);

                            addChunkRequests(manifest, subtitleStream, subtitleQualityLevel, subtitleChunks, subtitleSegment);
                            subtitleTrack.addSegment(subtitleSegment);
                        }
                    }
                }
            }

            // Advancing by the group size makes the next fileIndex follow from the position of
            // that group's first chunk.
            chunkNumInFile += chunkCount;
        }
        
        // add the remaining audio chunks to the last segment
        for (TrackCursor ac : audioCursors.values())
        {
            // Audio chunks that no time window selected are appended as extra parts to the track's
            // last segment. That segment always exists, because every cursor is created in the
            // same iteration that adds a segment to its track.
            if (ac.iterator.hasNext())
            {
                DRMContent.AudioTrack track = ac.track;
                CachedMediaInfo.AudioTrack audioTrack = audioTracksToDownload.get(track);
                List<ChunkInfo> chunks2 = new ArrayList<ChunkInfo>();
                while (ac.iterator.hasNext())
                {
                    chunks2.add(ac.iterator.next());
                }
                
                String smAudioStreamName = null;
                // The name is resolved by the same rule as in the main loop, so the leftovers use
                // the same stream and quality level.
                if (track.equals(DRMContent.defaultAudioTrack) || track.equals(DRMContent.singleAudioTrack))
                {
                    smAudioStreamName = null;
                }
                else
                {
                    smAudioStreamName = track.name;
                }
        
                // get corresponding element to build that request for
                SmoothManifest.StreamElement audioStream = manifest.getAudioStream(smAudioStreamName);
                QualityLevel audioQualityLevel = manifest.findTrackQualityLevel(smAudioStreamName, 0);
                
                // addChunkRequests appends to this segment's existing parts rather than replacing
                // them.
                Segment audioSegment = audioTrack.getSegments().get(audioTrack.getSegments().size() - 1);
                addChunkRequests(manifest, audioStream, audioQualityLevel, chunks2, audioSegment);
            }
        }
        
        // all chunks must have been assigned to a segment
        for (TrackCursor ac : audioCursors.values())
        {
            // After the drain above, this holds for every audio cursor.
            DrmRuntimeInit.checkState(!ac.iterator.hasNext());
        }

        for (TrackCursor sc : subtitleCursors.values())
        {
            // A subtitle stream with more chunks than the driving stream still has chunks left at
            // this point.
            DrmRuntimeInit.checkState(!sc.iterator.hasNext());
        }
        
        endTime = System.currentTimeMillis();
        DRMAgentRuntime.logDebug(TAG, "SmoothStreaming manifest processed in %d millisecond(s)", (endTime - start));

        return mediaInfo;
    }
    
    /**
     * Appends one HttpPartTarget per chunk to the segment's parts, creating the list if the
     * segment has none. Appending is what lets the leftover-audio pass extend an existing segment.
     * Each part keeps a back-reference to its segment. The cache entry is keyed on "GET: " plus
     * the chunk URI, the same prefixed form that DownloadAndPlayHttpDataSource builds for formats
     * other than HLS and DASH.
     */
    private static void addChunkRequests(SmoothManifest manifest, StreamElement streamElement, QualityLevel qualityLevel, List<ChunkInfo> chunks, Segment segment)
    {
        List<PartTarget> parts = segment.parts != null ? segment.parts : new ArrayList<PartTarget>();
        
        for (ChunkInfo ci : chunks)
        {
            // create download request and go simple.
            String chunkUri = SmoothChunkUtils.buildChunkUri(manifest.getBaseUri(), streamElement.getUrlTemplate(), qualityLevel, ci.getStartTime(), ci.getIndex()).toString();

            HttpPartTarget part = new HttpPartTarget();
            
            String idempotentQueryParamPart = "GET: " + chunkUri;
            String cName = CacheStore.requestEntry(manifest.getUri().toString(), idempotentQueryParamPart, null);
            
            part.segment = segment; /* bi-directional reference */
            part.cacheName = cName;
            part.target = chunkUri;
            parts.add(part);
        }
        
        segment.parts = parts;
    }
    
    @Override
    public final Downloader.DownloadResult createDownloader(DownloadRequest request)
    {
        // Every request gets a fresh HttpFragmentFetcher; the request itself is not consulted.
        return new HttpFragmentFetcher();
    }
}
