/*
 * Turns a Smooth Streaming manifest into renderers: one chunk source over the video element's
 * allowed quality levels and one over all audio elements. StreamChunkSource maps a playback
 * position to a chunk index through the chunks' time-scaled start and duration, then builds that
 * chunk's URI for the chosen quality level. Only video gets the adaptive evaluator, which picks
 * among formats sorted highest bit rate first; audio always takes its top level. Any build error
 * goes to onSourceError.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.A;
import com.obmelia.android.exoplayer.b.f;
import com.obmelia.android.exoplayer.b.g;
import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.b.k;
import com.obmelia.android.exoplayer.b.n;
import com.obmelia.android.exoplayer.h.d;
import com.obmelia.android.exoplayer.l;
import com.obmelia.android.exoplayer.o;
import com.obmelia.android.exoplayer.r;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.AbstractExoplayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.AdaptiveQualityEvaluator;
import com.obmelia.drmagent.v2.internal.exoplayer.DrmAudioRenderer;
import com.obmelia.drmagent.v2.internal.exoplayer.DrmMediaCodecFacade;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackSourceFactory;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothChunkUtils;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the renderers for Smooth Streaming from the content's manifest: video (slot 0) over the
 * selected quality levels, switched by the adaptive evaluator, and audio (slot 1) with one track
 * per audio stream, in the order of the content's audio tracks.
 */
public final class SmoothStreamingRendererBuilder extends AbstractExoplayerSource {

    private final Context context;
    private final l loadControl;
    /**
     * Scales the buffer size given to each source: 200 times this for video, 54 times for audio.
     */
    private final int bufferSegmentSize;
    private final d bandwidthMeter;

    public SmoothStreamingRendererBuilder(Context context, DRMContentImpl content, PlaybackSourceFactory config,
            l loadControl, int bufferSegmentSize, d bandwidthMeter) {
        super(content, config);
        this.context = context;
        this.loadControl = loadControl;
        this.bufferSegmentSize = bufferSegmentSize;
        this.bandwidthMeter = bandwidthMeter;
    }

    @Override
    protected void startLoading() {
        try {
            SmoothManifest manifest = content.getStreamManifest();
            Handler handler = request.getHandler();
            A[] renderers = new A[3];
            // A new evaluator is made on each startLoading call and handed only to the video chunk
            // source.
            qualityEvaluator = new AdaptiveQualityEvaluator(bandwidthMeter, content, levelEvaluator);

            SmoothManifest.StreamElement video = manifest.getVideoStream();
            // Without a video stream element, slot 0 stays null and only audio is built.
            if (video != null) {
                f videoSource = new f(new StreamChunkSource(manifest, Collections.singletonList(video),
                        content.getSelectedVideoQualityLevels(), config.createDataSource(), qualityEvaluator),
                        loadControl, 200 * bufferSegmentSize, handler, request, 0);
                r videoRenderer = new r(context, videoSource, o.a, 5000L, handler, request);
                videoRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(content));
                renderers[0] = videoRenderer;
            }

            // Audio elements keep their manifest order, so track i of the audio source is the i-th
            // audio element.
            List<SmoothManifest.StreamElement> audioStreams = new ArrayList<SmoothManifest.StreamElement>();
            for (SmoothManifest.StreamElement stream : manifest.getStreams()) {
                if ("audio".equals(stream.getType())) {
                    audioStreams.add(stream);
                }
            }
            if (!audioStreams.isEmpty()) {
                // A null allowed list keeps every audio level, and with no evaluator each audio
                // chunk uses index 0, the highest bit rate.
                f audioSource = new f(new StreamChunkSource(manifest, audioStreams, null, config.createDataSource(), null),
                        loadControl, 54 * bufferSegmentSize, handler, request, 1);
                DrmAudioRenderer audioRenderer = new DrmAudioRenderer(audioSource, null, handler, request,
                        com.obmelia.android.exoplayer.a.a_2.a(context));
                audioRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(content));
                audioRenderer.setAudioSessionId(request.getAudioSessionId());
                audioRenderer.setAuxEffectId(request.getAuxEffectId());
                renderers[1] = audioRenderer;
            }
            listener.onSourcesReady(null, renderers);
        } catch (Exception e) {
            DRMAgentRuntime.logError("SmoothStreamingRendererBuilder", "Error while preparing for playback: " + e.getMessage());
            listener.onSourceError(e);
        }
    }

    /**
     * The chunks of one or more stream elements (one track each). With an evaluator, each chunk's
     * quality level is chosen from the levels allowed, highest bit rate first.
     */
    private static final class StreamChunkSource implements g {
        private final SmoothManifest manifest;
        private final List<SmoothManifest.StreamElement> streams;
        private final com.obmelia.android.exoplayer.h.f dataSource;
        private final k evaluator;
        /**
         * levels and formats are parallel per stream: formats.get(t)[i] describes
         * levels.get(t).get(i), so the index chosen among the formats also picks the level used in
         * the chunk URI.
         */
        private final List<List<SmoothManifest.QualityLevel>> levels = new ArrayList<List<SmoothManifest.QualityLevel>>();
        private final List<j[]> formats = new ArrayList<j[]>();
        private final k.a_2 evaluation = new k.a_2();
        /**
         * Set by enable() and read by getChunkIndex() and getChunk(), so one track is served at a
         * time.
         */
        private int track;

        StreamChunkSource(SmoothManifest manifest, List<SmoothManifest.StreamElement> streams,
                List<DRMContent.VideoQualityLevel> allowed, com.obmelia.android.exoplayer.h.f dataSource, k evaluator) {
            this.manifest = manifest;
            this.streams = streams;
            this.dataSource = dataSource;
            this.evaluator = evaluator;
            for (SmoothManifest.StreamElement stream : streams) {
                List<SmoothManifest.QualityLevel> kept = new ArrayList<SmoothManifest.QualityLevel>();
                for (SmoothManifest.QualityLevel level : stream.getQualityLevels()) {
                    if (isAllowed(level, allowed)) {
                        kept.add(level);
                    }
                }
                // When no level matches an allowed bit rate, all levels are kept rather than
                // leaving the track without formats.
                if (kept.isEmpty()) {
                    kept.addAll(stream.getQualityLevels());
                }
                // Sorts by descending bit rate: 800000, 3000000 and 1500000 become 3000000,
                // 1500000, 800000, so index 0 is the top level.
                Collections.sort(kept, (a, b) -> b.bitrate - a.bitrate);
                j[] streamFormats = new j[kept.size()];
                for (int i = 0; i < streamFormats.length; i++) {
                    SmoothManifest.QualityLevel level = kept.get(i);
                    streamFormats[i] = new j(String.valueOf(level.index), stream.getType() + "/mp4", level.maxWidth,
                            level.maxHeight, level.bitrate, level.fourCC, stream.getLanguage());
                }
                levels.add(kept);
                formats.add(streamFormats);
            }
        }

        private static boolean isAllowed(SmoothManifest.QualityLevel level, List<DRMContent.VideoQualityLevel> allowed) {
            if (allowed == null) {
                return true;
            }
            for (DRMContent.VideoQualityLevel videoLevel : allowed) {
                // Matching is by exact bit rate; a level whose bit rate equals none of the allowed
                // ones is dropped.
                if (videoLevel.bitRate == level.bitrate) {
                    return true;
                }
            }
            return false;
        }

        @Override public void prepare() {}
        @Override public int getTrackCount() { return streams.size(); }
        @Override public j getFormat(int track) { return formats.get(track)[0]; }

        @Override
        public void enable(int track) {
            this.track = track;
            // Clearing the last chosen format makes selection start fresh for the newly enabled
            // track.
            evaluation.c = null;
            if (evaluator != null) {
                evaluator.enable();
            }
        }

        @Override
        public void disable() {
            if (evaluator != null) {
                evaluator.disable();
            }
        }

        @Override
        public long getDurationUs() {
            long duration = 0;
            for (SmoothManifest.StreamElement stream : streams) {
                // Converts ticks to microseconds with the stream's timescale and keeps the longest
                // stream: 1800000000 ticks at 10000000 give 180000000 µs.
                duration = Math.max(duration, stream.getDuration() * 1000000L / stream.getTimeScale());
            }
            return duration;
        }

        @Override
        public int getChunkIndex(long positionUs) {
            SmoothManifest.StreamElement stream = streams.get(track);
            List<SmoothManifest.ChunkInfo> chunks = stream.getChunks();
            for (int i = 0; i < chunks.size(); i++) {
                SmoothManifest.ChunkInfo chunk = chunks.get(i);
                // Returns the first chunk whose end lies after the position. With 2 s chunks
                // (20000000 ticks at 10000000), 3000000 µs is past chunk 0's end of 2000000 and
                // falls in chunk 1, which ends at 4000000. A position at or past the last end
                // yields chunks.size().
                if (positionUs < (chunk.getStartTime() + chunk.getDuration()) * 1000000L / stream.getTimeScale()) {
                    return i;
                }
            }
            return chunks.size();
        }

        @Override
        public n getChunk(int index, long positionUs) {
            SmoothManifest.StreamElement stream = streams.get(track);
            // The past-the-end index that getChunkIndex returns yields null here.
            if (index >= stream.getChunks().size()) {
                return null;
            }
            j[] trackFormats = formats.get(track);
            int chosen = 0;
            if (evaluator != null) {
                // The evaluator gets no queued chunks, only the position and this track's formats,
                // and writes its pick into the shared evaluation.
                evaluator.evaluate(Collections.<n>emptyList(), positionUs, trackFormats, evaluation);
                for (int i = 0; i < trackFormats.length; i++) {
                    // The pick is matched by identity; if it is not one of this track's formats,
                    // chosen stays 0, the highest bit rate.
                    if (trackFormats[i] == evaluation.c) {
                        chosen = i;
                    }
                }
            }
            // Stored back so the next evaluation starts from the format now in use.
            evaluation.c = trackFormats[chosen];
            SmoothManifest.ChunkInfo chunk = stream.getChunks().get(index);
            long scale = stream.getTimeScale();
            Uri uri = Uri.parse(SmoothChunkUtils.buildChunkUri(manifest.getBaseUri(), stream.getUrlTemplate(),
                    levels.get(track).get(chosen), chunk.getStartTime(), index).toString());
            // Start and end are converted from ticks to microseconds with the same scale
            // getChunkIndex uses, so chunk times and index lookup agree.
            return new n(dataSource, new com.obmelia.android.exoplayer.h.h(uri), trackFormats[chosen],
                    chunk.getStartTime() * 1000000L / scale, (chunk.getStartTime() + chunk.getDuration()) * 1000000L / scale);
        }
    }
}
