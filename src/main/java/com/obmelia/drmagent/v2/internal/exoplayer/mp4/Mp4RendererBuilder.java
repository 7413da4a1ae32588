/*
 * Prepares single-file MP4 playback by wrapping the whole content in one chunk that spans zero to
 * the manifest duration. An inline one-track chunk source serves that chunk, and one video
 * renderer is handed to the listener. Errors while building are logged and passed to onSourceError
 * rather than thrown.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.mp4;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.A;
import com.obmelia.android.exoplayer.b.f;
import com.obmelia.android.exoplayer.b.g;
import com.obmelia.android.exoplayer.b.j;
import com.obmelia.android.exoplayer.b.n;
import com.obmelia.android.exoplayer.h.h;
import com.obmelia.android.exoplayer.l;
import com.obmelia.android.exoplayer.o;
import com.obmelia.android.exoplayer.r;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.AbstractExoplayerSource;
import com.obmelia.drmagent.v2.internal.exoplayer.DrmMediaCodecFacade;

/**
 * Builds the renderer for MP4, PIFF and CFF content: the content is read as one chunk through
 * Mp4DataSource (the native bridge's fragment retrieval) and handed to the video renderer.
 */
public final class Mp4RendererBuilder extends AbstractExoplayerSource {

    private final Context context;
    private final l loadControl;

    public Mp4RendererBuilder(Context context, DRMContentImpl content, l loadControl) {
        // No PlaybackSourceFactory is passed, since the chunk reads through an Mp4DataSource built
        // from the content itself.
        super(content, null);
        this.context = context;
        this.loadControl = loadControl;
    }

    @Override
    protected void startLoading() {
        try {
            Handler handler = request.getHandler();
            final long durationUs = content.getMp4Manifest().getDurationUs();
            final n chunk = new n(new Mp4DataSource(content), new h(Uri.parse(content.getOriginalContentURI().toString())),
                    new j("0", "video/mp4", 0, 0, 0, null, null), 0, durationUs);
            // One track and one chunk: getChunkIndex answers 0 for every position, and getChunk
            // returns the chunk only for index 0, null for any other index.
            g chunkSource = new g() {
                @Override public void prepare() {}
                @Override public int getTrackCount() { return 1; }
                @Override public j getFormat(int track) { return chunk.d; }
                @Override public void enable(int track) {}
                @Override public void disable() {}
                @Override public long getDurationUs() { return durationUs; }
                @Override public int getChunkIndex(long positionUs) { return 0; }
                @Override public n getChunk(int index, long positionUs) { return index == 0 ? chunk : null; }
            };
            r videoRenderer = new r(context, new f(chunkSource, loadControl, 0, handler, request, 0), o.a, 5000L, handler, request);
            videoRenderer.setMediaCodecFacade(new DrmMediaCodecFacade(content));
            // Only slot 0 is filled. The other two renderer slots are null, so no separate audio
            // renderer is built for this content.
            listener.onSourcesReady(null, new A[] {videoRenderer, null, null});
        } catch (Exception e) {
            // Any exception from building ends preparation here: it is logged, reported to the
            // listener, and no renderers are delivered.
            DRMAgentRuntime.logError("Mp4RendererBuilder", "Error while preparing for playback: " + e.getMessage());
            listener.onSourceError(e);
        }
    }
}
