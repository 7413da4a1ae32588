/*
 * Adapts an internal player object to the SDK's media player. It keeps its own preparation state:
 * 1 idle, 2 while a PlayerHost builds track selections and renderers, and 3 once they are ready.
 * It turns player and source callbacks into PlayerListener, ErrorListener, StatsListener and
 * SubtitleListener calls. Track and surface choices can be stored at any time, but they reach the
 * player only when the state is 3, and onSourcesReady replays all of them. Each prepare cancels
 * the previous GuardedCallback, so only the newest host result is applied, and release quits the
 * playback thread it was given.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.view.Surface;

import com.obmelia.android.exoplayer.A;
import com.obmelia.android.exoplayer.b.o;
import com.obmelia.android.exoplayer.g_2;
import com.obmelia.android.exoplayer.h_2;
import com.obmelia.android.exoplayer.i_2;
import com.obmelia.android.exoplayer.n;
import com.obmelia.android.exoplayer.p;
import com.obmelia.android.exoplayer.r;
import com.obmelia.android.exoplayer.t;
import com.obmelia.android.exoplayer.text.b_2;
import com.obmelia.android.exoplayer.z;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.mediaplayer.CodecCounters;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Interval;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoplayerDelegate
        implements com.obmelia.android.exoplayer.b.f.a_2,
        com.obmelia.android.exoplayer.c.a_2.a_3, com.obmelia.android.exoplayer.h.d.a_2,
        i_2.c, n.a_2, r.a_2,
        com.obmelia.android.exoplayer.text.h {

    /**
     * Only stores the mode for getScalingMode. Nothing in this class passes it on to the player.
     */
    public final void setScalingMode(int mode) {
        this.scalingMode = mode;
    }

    public final int getScalingMode() {
        return this.scalingMode;
    }

    /**
     * Has the same effect as setScalingMode.
     */
    public final void updateScalingMode(int mode) {
        this.scalingMode = mode;
    }

    /**
     * Like the session id and the aux effect id below, this value is only stored so its getter can
     * return it.
     */
    public final void setAudioStreamType(int streamType) {
        this.audioStreamType = streamType;
    }

    /**
     * Reads renderers[1], which is assigned only in onSourcesReady, so this needs sources to be
     * ready. setVolume makes the same call with 1 where this passes 4.
     */
    public final void setAuxVolume(float volume) {
        this.player.a(this.renderers[1], 4, volume);
    }

    public final int getAudioStreamType() {
        return this.audioStreamType;
    }

    public final void setAudioSessionId(int audioSessionId) {
        this.audioSessionId = audioSessionId;
    }

    public final int getAudioSessionId() {
        return this.audioSessionId;
    }

    public final void setAuxEffectId(int auxEffectId) {
        this.auxEffectId = auxEffectId;
    }

    public final int getAuxEffectId() {
        return this.auxEffectId;
    }

    /**
     * Underruns are ignored and nothing is reported.
     */
    @Override
    public final void onAudioTrackUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
    }

    /**
     * Builds the player from the two buffer thresholds and passes this object to it. The handler
     * wraps the given looper and is handed out by getHandler.
     */
    public ExoplayerDelegate(DRMContentImpl content, Looper looper, PlayerHost host, int minBufferMs, int minRebufferMs, PlayerFactory.PlayerThread playbackThread) {
        this.content = content;
        this.host = host;
        this.playbackThread = playbackThread;

        this.player = i_2.b.a(minBufferMs, minRebufferMs);
        this.player.a(this);

        this.playerWrapper = new com.obmelia.android.exoplayer.i.r(this.player);

        this.handler = new Handler(looper);

        this.listeners = new CopyOnWriteArrayList<>();

        // Both values start at 1 and lastPlayWhenReady starts false, so updateState reports only
        // once either state moves off 1 or playWhenReady becomes true.
        this.lastReportedState = 1;
        this.playerState = 1;

        // The slots are video, audio and subtitle. Video and audio default to track 0, and
        // subtitle defaults to -1, which applySelectedTrack treats as no track.
        this.selectedTrackIndices = new int[3];
        this.selectedTrackIndices[2] = -1;
    }

    public final void addListener(PlayerListener listener) {
        this.listeners.add(listener);
    }

    public final void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public final void setStatsListener(StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    public final void setSubtitleListener(SubtitleListener subtitleListener) {
        this.subtitleListener = subtitleListener;
    }

    /**
     * Applied at once only when sources are ready; otherwise the surface is kept for
     * onSourcesReady.
     */
    public final void setSurface(Surface surface) {
        this.surface = surface;
        this.setVideoSurface(false);
    }

    public final void stop() {
        this.player.c();
    }

    public final void setVolume(float volume) {
        this.player.a(this.renderers[1], 1, volume);
    }

    /**
     * Takes the blocking branch of setVideoSurface, unlike setSurface. With the surface now null,
     * the video track is then applied disabled.
     */
    public final void clearSurface() {
        this.surface = null;
        this.setVideoSurface(true);
    }

    /**
     * Repeating the current index does nothing. Video goes through setVideoSurface, so whether it
     * is enabled follows the surface; audio and subtitle are applied enabled. Before sources are
     * ready only the index is stored, as with PlayerFactory's initial audio choice.
     */
    public final void setSelectedTrack(int rendererIndex, int trackIndex) {
        if (this.selectedTrackIndices[rendererIndex] != trackIndex) {
            this.selectedTrackIndices[rendererIndex] = trackIndex;
            if (rendererIndex == 0) {
                this.setVideoSurface(false);
            } else {
                this.applySelectedTrack(rendererIndex, true);
            }
        }
    }

    /**
     * Clears the subtitle only when trackIndex is the one currently selected; any other index is
     * ignored.
     */
    public final void clearSubtitleTrack(int trackIndex) {
        if (this.selectedTrackIndices[2] == trackIndex) {
            this.selectedTrackIndices[2] = -1;
            this.applySelectedTrack(2, true);
        }
    }

    /**
     * When sources were already built, this first makes the same player call as stop. It then
     * cancels any pending host request, so a late result from it is dropped. State 2 is reported
     * before the host is asked, because getPlaybackState answers 2 while building.
     */
    public final void prepare() {
        if (this.playerState == 3) {
            this.player.c();
        }

        if (this.currentCallback != null) {
            this.currentCallback.cancel();
        }

        this.playerState = 2;
        this.updateState();
        this.currentCallback = new GuardedCallback();
        this.host.prepare(this, this.currentCallback);
    }

    /**
     * Reached only through a GuardedCallback that has not been cancelled.
     */
    final void onSourcesReady(t[] trackSelections, A[] renderers) {
        this.currentCallback = null;
        com.obmelia.android.exoplayer.c_2 codecCounters = null;
        // A null array becomes three null entries, so applySelectedTrack takes its direct branch
        // for every renderer.
        if (trackSelections == null) {
            trackSelections = new o[3];
        }

        // Each empty slot gets a new g_2, so indexes 0 to 2 are never null afterwards.
        for(int i = 0; i < 3; ++i) {
            if (renderers[i] == null) {
                renderers[i] = new g_2();
            }
        }

        this.renderers = renderers;
        this.videoRenderer = renderers[0];
        // Counters come from the video renderer if it is a p, otherwise from the audio renderer.
        // If neither is a p, the field stays null.
        if(videoRenderer instanceof p) {
            codecCounters = ((p)videoRenderer).codecCounters;
        } else if(renderers[1] instanceof p) {
            codecCounters = ((p)renderers[1]).codecCounters;
        }
        this.codecCounters = codecCounters;
        this.trackSelections = trackSelections;
        // Must be set before the replay below, because setVideoSurface and applySelectedTrack do
        // nothing unless the state is 3.
        this.playerState = 3;
        this.updateState();
        this.setVideoSurface(false);
        this.applySelectedTrack(1, true);
        this.applySelectedTrack(2, true);
        this.player.a(renderers);
    }

    /**
     * The ErrorListener hears first, then every PlayerListener. The state then drops back to 1,
     * and listeners are told of the change.
     */
    final void onSourceError(Exception error) {
        this.currentCallback = null;
        ErrorListener errorListener = this.errorListener;
        if (errorListener != null) {
            errorListener.onError(error);
        }

        for (PlayerListener playerListener : this.listeners) {
            playerListener.onError(error);
        }

        this.playerState = 1;
        this.updateState();
    }

    public final void setPlayWhenReady(boolean playWhenReady) {
        this.player.a(playWhenReady);
    }

    public final void seekTo(long positionMs) {
        this.player.a(positionMs);
    }

    /**
     * Cancels a pending host request, then drops the surface and quits the playback thread.
     * quitSafely exists only from API 18, so older releases use quit.
     */
    public final void release() {
        if (this.currentCallback != null) {
            this.currentCallback.cancel();
            this.currentCallback = null;
        }

        this.playerState = 1;
        this.surface = null;
        this.player.d();
        if (Build.VERSION.SDK_INT >= 18) {
            this.playbackThread.quitSafely();
        } else {
            this.playbackThread.quit();
        }

        this.playbackThread = null;
    }

    /**
     * Calls a() on the counters before copying their nine fields. It needs codecCounters, which is
     * set only in onSourcesReady.
     */
    public final void fillCodecCounters(CodecCounters counters) {
        this.codecCounters.a();
        counters.codecInitCount = this.codecCounters.a;
        counters.codecReleaseCount = this.codecCounters.b;
        counters.inputBufferCount = this.codecCounters.c;
        counters.outputFormatChangedCount = this.codecCounters.d;
        counters.outputBuffersChangedCount = this.codecCounters.e;
        counters.renderedOutputBufferCount = this.codecCounters.f;
        counters.skippedOutputBufferCount = this.codecCounters.g;
        counters.droppedOutputBufferCount = this.codecCounters.h;
        counters.maxConsecutiveDroppedOutputBufferCount = this.codecCounters.i;
    }

    public final int getPlaybackState() {
        // While sources are being built, or right after they are ready, report the preparing state.
        int state = this.playerState != 2 ? this.player.a() : 2;
        // Example: right after onSourcesReady the state is 3 and the player may still report 1.
        // This returns 2, so callers see preparing rather than idle until the player moves on.
        return this.playerState == 3 && state == 1 ? 2 : state;
    }

    public final long getDuration() {
        return this.player.f();
    }

    public final long getCurrentPosition() {
        return this.player.e();
    }

    public final int getBufferedPercentage() {
        return this.player.g();
    }

    public final boolean getPlayWhenReady() {
        return this.player.b();
    }

    public final Handler getHandler() {
        return this.handler;
    }

    /**
     * Every player state change goes through updateState, which drops repeats.
     */
    @Override
    public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        this.updateState();
    }

    @Override
    public final void onPlayWhenReadyCommitted() {
    }

    /**
     * Only PlayerListeners hear of player errors; unlike onSourceError, the ErrorListener is not
     * called and no state change is reported.
     */
    @Override
    public final void onPlayerError(h_2 error) {
        this.playerState = 1;

        for (PlayerListener playerListener : this.listeners) {
            playerListener.onError(error);
        }
    }

    @Override
    public final void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        for (PlayerListener playerListener : this.listeners) {
            playerListener.onVideoSize(width, height);
        }
    }

    /**
     * Forwarded only when a StatsListener is set, and the elapsed time is dropped.
     */
    @Override
    public final void onDroppedFrames(int count, long elapsedMs) {
        if(this.statsListener != null) {
            this.statsListener.onDroppedFrames(count);
        }
    }

    /**
     * Only the bitrate estimate is passed on. PlayerFactory's bandwidth listener also calls in
     * here.
     */
    @Override
    public final void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
        if(this.statsListener != null) {
            this.statsListener.onBandwidthSample(bitrateEstimate);
        }
    }

    /**
     * Key loading is not reported.
     */
    public final void onDrmKeysLoaded() {
    }

    public final void onDrmSessionManagerError(Exception error) {
        if (this.errorListener != null) {
            this.errorListener.onDrmSessionManagerError(error);
        }
    }

    @Override
    public final void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public final void onDecoderInitializationError(p.a_2 error) {
        if(this.errorListener != null) {
            this.errorListener.onDecoderInitializationError(error);
        }
    }

    @Override
    public final void onAudioTrackInitializationError(com.obmelia.android.exoplayer.a.b.d error) {
        if(this.errorListener != null) {
            this.errorListener.onAudioTrackInitializationError(error);
        }
    }

    @Override
    public final void onAudioTrackWriteError(com.obmelia.android.exoplayer.a.b.f error) {
        if(this.errorListener != null) {
            this.errorListener.onAudioTrackWriteError(error);
        }
    }

    @Override
    public final void onCryptoError(MediaCodec.CryptoException error) {
        if(this.errorListener != null) {
            this.errorListener.onCryptoError(error);
        }
    }

    /**
     * An empty list sends one subtitle with an empty interval and null text. A non-empty list
     * gives one onSubtitle call per cue. A SpannableStringBuilder in the cue's a field keeps its
     * spans, any other non-null value is sent as its toString, and a null value sends
     * Subtitle.EMPTY.
     */
    @Override
    public final void onCues(List<b_2> cues) {
        if(cues.isEmpty()) {
            Subtitle subtitle = new Subtitle(Interval.EMPTY, (String)null);
            if (this.subtitleListener != null) {
                this.subtitleListener.onSubtitle(subtitle);
            }
        } else {
            for (b_2 cue : cues) {
                if(this.subtitleListener != null) {
                    Subtitle subtitle1 = Subtitle.EMPTY;
                    if (cue.a != null && cue.a instanceof SpannableStringBuilder) {
                        subtitle1 = new Subtitle(Interval.EMPTY, (SpannableStringBuilder)cue.a);
                    } else if(cue.a != null) {
                        subtitle1 = new Subtitle(Interval.EMPTY, cue.a.toString());
                    }

                    this.subtitleListener.onSubtitle(subtitle1);
                }
            }
        }

    }

    @Override
    public final void onDrawnToSurface(Surface surface) {
        if(this.statsListener != null) {
            this.statsListener.onFrameDrawn();
        }
    }

    @Override
    public final void onLoadError(int sourceId, IOException e) {
        if(this.errorListener != null) {
            this.errorListener.onLoadError(e);
        }
    }

    @Override
    public final void onLoadStarted(int sourceId, long length, int type, int trackType, com.obmelia.android.exoplayer.b.j format, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    @Override
    public final void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trackType, com.obmelia.android.exoplayer.b.j format, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
    }

    @Override
    public final void onLoadCanceled(int sourceId, long bytesLoaded) {
    }

    @Override
    public final void onUpstreamDiscarded(int sourceId, long mediaStartTimeMs, long mediaEndTimeMs) {
    }

    /**
     * Every change is logged, but only source 0 reaches the StatsListener.
     */
    @Override
    public final void onDownstreamFormatChanged(int sourceId, com.obmelia.android.exoplayer.b.j format, int trigger, long mediaTimeMs) {
        DRMAgentRuntime.logDebug("ExoplayerDelegate", "Downstream format changed: %d (%s)", sourceId, format.a);
        if (this.statsListener != null && sourceId == 0) {
            this.statsListener.onDownstreamFormatChanged(format, trigger, mediaTimeMs);
        }
    }

    @Override
    public final void onAvailableRangeChanged(int sourceId, z availableRange) {
    }

    /**
     * Notifies listeners only when playWhenReady or the computed playback state differs from what
     * was last reported, then records both. For example, prepare moving the state from 1 to 2
     * fires once, and a repeat call with the same values fires nothing.
     */
    private void updateState() {
        boolean playWhenReady = this.player.b();
        int playbackState = this.getPlaybackState();
        DRMAgentRuntime.logDebug("ExoplayerDelegate", "States: lastReported: %d playbackState: %d", this.lastReportedState, playbackState);
        if (this.lastPlayWhenReady != playWhenReady || this.lastReportedState != playbackState) {
            for (PlayerListener playerListener : this.listeners) {
                playerListener.onStateChanged(playWhenReady, playbackState);
            }

            this.lastPlayWhenReady = playWhenReady;
            this.lastReportedState = playbackState;
        }
    }

    /**
     * Does nothing before sources are ready. blocking chooses between the player's two-argument
     * and three-argument a calls for passing the surface. The video track is then applied enabled
     * only for a surface that is non-null and valid.
     */
    private void setVideoSurface(boolean blocking) {
        if (this.playerState == 3) {
            if (blocking) {
                this.player.a(this.videoRenderer, this.surface);
            } else {
                this.player.a(this.videoRenderer, 1, this.surface);
            }
            this.applySelectedTrack(0, this.surface != null && this.surface.isValid());
        }
    }

    /**
     * There are three cases for the stored index. An index of -1 passes -1 for the renderer. If
     * there is no selection object for the slot, the index is passed directly. Otherwise the
     * renderer is cleared with -1, the selection gets the index, and the renderer is then given 0,
     * or -1 when enabled is false.
     */
    private void applySelectedTrack(int rendererIndex, boolean enabled) {
        if (this.playerState == 3) {
            int trackIndex = this.selectedTrackIndices[rendererIndex];
            if (trackIndex == -1) {
                this.player.a(rendererIndex, -1);
            } else if (this.trackSelections[rendererIndex] == null) {
                this.player.a(rendererIndex, trackIndex);
            } else {
                // Saves the value getPlayWhenReady reports, sets it false for the switch, and
                // passes it back at the end, so it ends as it was.
                boolean playWhenReady = this.player.b();
                this.player.a(false);
                this.player.a(rendererIndex, -1);
                this.player.a(this.trackSelections[rendererIndex], 1, trackIndex);
                this.player.a(rendererIndex, !enabled ? -1 : 0);
                this.player.a(playWhenReady);
            }

        }
    }

    /**
     * Does nothing when there is no host.
     */
    public final void setVideoQualityLevelEvaluator(MediaPlayer.VideoQualityLevelEvaluator evaluator) {
        if (host != null) {
            host.setLevelEvaluator(evaluator);
        }
    }

    /**
     * prepare receives the SourceCallback that later carries either onSourcesReady or
     * onSourceError back to the delegate.
     */
    public interface PlayerHost {
        void prepare(ExoplayerDelegate delegate, SourceCallback callback);

        void setLevelEvaluator(MediaPlayer.VideoQualityLevelEvaluator evaluator);
    }

    public interface SubtitleListener {
        void onSubtitle(Subtitle subtitle);
    }

    public interface StatsListener {
        void onFrameDrawn();

        void onDroppedFrames(int droppedFrames);

        void onBandwidthSample(long bitrateEstimate);

        void onDownstreamFormatChanged(com.obmelia.android.exoplayer.b.j format, int trigger, long mediaTimeMs);
    }

    public interface ErrorListener {
        void onCryptoError(MediaCodec.CryptoException cryptoError);

        void onAudioTrackInitializationError(com.obmelia.android.exoplayer.a.b.d audioTrackInitializationError);

        void onAudioTrackWriteError(com.obmelia.android.exoplayer.a.b.f audioTrackWriteError);

        void onDecoderInitializationError(p.a_2 decoderInitializationError);

        void onLoadError(IOException cause);

        void onError(Exception e);

        void onDrmSessionManagerError(Exception cause);
    }

    public interface PlayerListener {
        void onVideoSize(int width, int height);

        void onError(Exception error);

        void onStateChanged(boolean playWhenReady, int playbackState);
    }

    public interface SourceCallback {
        void onSourcesReady(t[] trackSelections, A[] renderers);

        void onSourceError(Exception error);
    }

    // Forwards results to the delegate until cancelled.
    private final class GuardedCallback implements SourceCallback {
        /**
         * Set by prepare or release through cancel. Once it is set, both results are dropped.
         */
        private boolean cancelled;

        private GuardedCallback() {}

        public final void cancel() {
            this.cancelled = true;
        }

        @Override
        public final void onSourcesReady(t[] trackSelections, A[] renderers) {
            if (!this.cancelled) {
                ExoplayerDelegate.this.onSourcesReady(trackSelections, renderers);
            }

        }

        @Override
        public final void onSourceError(Exception error) {
            if (!this.cancelled) {
                ExoplayerDelegate.this.onSourceError(error);
            }

        }
    }

    private final Handler handler;
    private final CopyOnWriteArrayList<PlayerListener> listeners;
    private final i_2 player;
    private final com.obmelia.android.exoplayer.i.r playerWrapper;
    private boolean lastPlayWhenReady;
    private int lastReportedState;
    /**
     * Kept apart from the player's own state; getPlaybackState combines the two.
     */
    private int playerState;
    private t[] trackSelections;
    private int[] selectedTrackIndices;
    private A[] renderers;
    private A videoRenderer;
    private com.obmelia.android.exoplayer.c_2 codecCounters;
    private int scalingMode;
    private Surface surface;
    private DRMContentImpl content;
    private final PlayerHost host;
    /**
     * Non-null only while a host request is pending.
     */
    private GuardedCallback currentCallback;
    /**
     * Given at construction so release can quit it, and null after release.
     */
    private PlayerFactory.PlayerThread playbackThread;
    private int audioStreamType;
    private int audioSessionId;
    private int auxEffectId;
    private ErrorListener errorListener;
    private StatsListener statsListener;
    private SubtitleListener subtitleListener;
}
