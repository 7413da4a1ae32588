/*
 * Keeps the flags preparing, prepared, buffering, seeking and completed. The app's calls set them,
 * and onState reads and clears them on the looper to turn the delegate's raw state numbers into
 * one-time callbacks. prepareAsync() starts preparation and returns, while prepare() starts it and
 * then polls the delegate's state, seeing errors through the volatile error field that onError
 * sets before posting. initialize() registers this object with the delegate, and no report arrives
 * before that.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.nativeplayer.TrackUtils;
import com.obmelia.drmagent.v2.internal.player.BaseMediaPlayer;
import com.obmelia.drmagent.v2.mediaplayer.CodecCounters;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.qos.QOSInfo;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;

/**
 * The SDK's MediaPlayer over the bundled player. ExoplayerDelegate reports on its own threads;
 * every report is posted to the looper this player was given and mapped there onto the listeners:
 * the first ready state is "prepared", a later return to buffering and back is buffering start and
 * end (info 701/702), ready or ended after a seek is "seek complete", ended is "completion". The
 * first frame drawn, bandwidth samples and video format changes are info too; a video bit-rate
 * change is reported to the content's QoS as a bit-rate switch.
 */
public final class ExoplayerMediaPlayer extends BaseMediaPlayer
        implements ExoplayerDelegate.PlayerListener, ExoplayerDelegate.SubtitleListener, ExoplayerDelegate.StatsListener {

    private final ExoplayerDelegate delegate;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnSeekCompleteListener seekCompleteListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnInfoListener infoListener;
    /**
     * Started when this player completes without looping.
     */
    private MediaPlayer nextMediaPlayer;
    private SurfaceHolder surfaceHolder;
    /**
     * Volatile because it is set on the delegate's thread and read by prepare() without going
     * through the looper.
     */
    private volatile Exception error;
    private boolean preparing;
    private boolean prepared;
    private boolean buffering;
    /**
     * Set by seekTo and cleared, together with onSeekComplete, by the next state 4 or 5.
     */
    private boolean seeking;
    /**
     * Makes repeated state 5 reports complete only once; start(), seekTo() and reset() clear it.
     */
    private boolean completed;
    private boolean looping;
    private int videoWidth;
    private int videoHeight;
    /**
     * The last bit rate reported to QoS. It starts at 0, so the first format is reported as a
     * switch from 0.
     */
    private int videoBitrate;
    /**
     * Cleared by prepareAsync, so the rendering-start info is sent once per preparation.
     */
    private boolean rendering;

    public ExoplayerMediaPlayer(DRMContentImpl content, Looper looper, ExoplayerDelegate delegate) {
        super(content, looper, PlayerType.EXOPLAYER);
        this.delegate = delegate;
    }

    public void initialize() {
        delegate.addListener(this);
        delegate.setSubtitleListener(this);
        delegate.setStatsListener(this);
    }

    @Override
    public void onStateChanged(boolean playWhenReady, final int playbackState) {
        // Posted so that the flags are handled only on the looper, never on the delegate's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onState(playbackState);
            }
        });
    }

    private void onState(int playbackState) {
        // Buffering start is reported only after preparation, so the first load is not counted.
        // After prepareAsync, states 2 then 4 give onPrepared alone; later, states 3 then 4 give
        // info 701 then 702.
        if (playbackState == 2 || playbackState == 3) {
            if (prepared && !buffering) {
                buffering = true;
                info(OnInfoEventType.MEDIA_INFO_BUFFERING_START, 701);
            }
            // While buffering, each state 2 or 3 report also passes on the delegate's buffered
            // percentage.
            if (buffering && bufferingUpdateListener != null) {
                bufferingUpdateListener.onBufferingUpdate(this, delegate.getBufferedPercentage());
            }
        } else if (playbackState == 4) {
            // The first state 4 after prepareAsync is reported as prepared, not as the end of
            // buffering.
            if (preparing) {
                preparing = false;
                prepared = true;
                if (preparedListener != null) {
                    preparedListener.onPrepared(this);
                }
            } else if (buffering) {
                info(OnInfoEventType.MEDIA_INFO_BUFFERING_END, 702);
            }
            buffering = false;
            // Reaching state 4 ends any pending seek.
            seekCompleted();
        } else if (playbackState == 5 && prepared) {
            buffering = false;
            seekCompleted();
            if (!completed) {
                completed = true;
                // Looping seeks back to 0, and because seekTo sets seeking, the next state 4 also
                // reports a seek complete.
                if (looping) {
                    seekTo(0);
                } else {
                    // Playback is paused before the listeners are told, and completed stays set,
                    // so a later start() rewinds to 0.
                    delegate.setPlayWhenReady(false);
                    if (completionListener != null) {
                        completionListener.onCompletion(this);
                    }
                    if (nextMediaPlayer != null) {
                        nextMediaPlayer.start();
                    }
                }
            }
        }
    }

    private void seekCompleted() {
        if (seeking) {
            seeking = false;
            if (seekCompleteListener != null) {
                seekCompleteListener.onSeekComplete(this);
            }
        }
    }

    /**
     * The info is dropped when no listener is set.
     */
    private void info(OnInfoEventType type, Object extra) {
        if (infoListener != null) {
            infoListener.onInfo(this, type, extra);
        }
    }

    private void postInfo(final OnInfoEventType type, final Object extra) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                info(type, extra);
            }
        });
    }

    @Override
    public void onFrameDrawn() {
        // rendering is set on the delegate's thread, so only the first drawn frame after
        // prepareAsync posts info.
        if (!rendering) {
            rendering = true;
            postInfo(OnInfoEventType.MEDIA_INFO_VIDEO_RENDERING_START, 3);
        }
    }

    @Override
    public void onDroppedFrames(int droppedFrames) {
    }

    @Override
    public void onBandwidthSample(long bitrateEstimate) {
        postInfo(OnInfoEventType.MEDIA_INFO_BANDWIDTH, bitrateEstimate);
    }

    @Override
    public void onDownstreamFormatChanged(com.obmelia.android.exoplayer.b.j format, int trigger, long mediaTimeMs) {
        // Runs on the calling thread: the QoS switch and the videoBitrate update happen at once,
        // and only the info is posted. The switch carries the old and new bit rates, the
        // wall-clock time and the format's d and e.
        if (format.c_3 != videoBitrate) {
            drmContent.reportBitrateSwitch(new QOSInfo.BitrateSwitch(videoBitrate, format.c_3, 0, System.currentTimeMillis(), format.d, format.e, 0));
            videoBitrate = format.c_3;
            postInfo(OnInfoEventType.MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE, format.c_3);
        }
    }

    @Override
    public void onError(final Exception e) {
        // Stored before posting, so prepare() still sees it while it keeps the looper busy.
        error = e;
        handler.post(new Runnable() {
            @Override
            public void run() {
                preparing = false;
                prepared = false;
                if (errorListener != null) {
                    // Only the exception and its direct cause are checked, so an IOException
                    // wrapped twice is reported as MEDIA_ERROR_UNKNOWN.
                    boolean io = e instanceof IOException || e.getCause() instanceof IOException;
                    errorListener.onError(ExoplayerMediaPlayer.this,
                            io ? OnErrorEventType.MEDIA_ERROR_IO : OnErrorEventType.MEDIA_ERROR_UNKNOWN, e);
                }
            }
        });
    }

    @Override
    public void onVideoSize(final int width, final int height) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Kept for the size getters, which don't ask the delegate.
                videoWidth = width;
                videoHeight = height;
                if (videoSizeChangedListener != null) {
                    videoSizeChangedListener.onVideoSizeChanged(ExoplayerMediaPlayer.this, width, height);
                }
            }
        });
    }

    @Override
    public void onSubtitle(Subtitle subtitle) {
        dispatchSubtitle(subtitle);
    }

    @Override
    public void setDisplay(SurfaceHolder surfaceHolder) {
        // Kept for setScreenOnWhilePlaying; a null holder clears the surface.
        this.surfaceHolder = surfaceHolder;
        setSurface(surfaceHolder != null ? surfaceHolder.getSurface() : null);
    }

    @Override
    public void setSurface(Surface surface) {
        if (surface != null) {
            delegate.setSurface(surface);
        } else {
            delegate.clearSurface();
        }
    }

    @Override
    public void pause() {
        delegate.setPlayWhenReady(false);
    }

    @Override
    public void start() {
        // After completion, start() seeks to 0 first, and the next state 4 then also reports a
        // seek complete.
        if (completed) {
            completed = false;
            seekTo(0);
        }
        delegate.setPlayWhenReady(true);
    }

    @Override
    public void stop() {
        delegate.stop();
        // completed is kept, so start() after stop() on an ended stream still rewinds; reset()
        // clears it.
        preparing = prepared = buffering = seeking = false;
    }

    @Override
    public void seekTo(long msec) {
        // seeking is set before the delegate call, so a state report that arrives quickly still
        // completes the seek.
        seeking = true;
        completed = false;
        delegate.seekTo(msec);
    }

    /** Waits until the player is ready; called on this player's looper it cannot wait for the callbacks, so it polls. */
    @Override
    public void prepare() throws IOException {
        // Cleared first, so an error from an earlier preparation does not fail this one. The wait
        // has no time limit: it ends on state 4 or 5 or on an error, checking every 10 ms.
        error = null;
        prepareAsync();
        while (delegate.getPlaybackState() != 4 && delegate.getPlaybackState() != 5) {
            if (error != null) {
                throw new IOException("Preparing the player failed: " + error.getMessage(), error);
            }
            SystemClock.sleep(10);
        }
    }

    @Override
    public void prepareAsync() {
        preparing = true;
        rendering = false;
        completed = false;
        delegate.prepare();
    }

    @Override
    public void reset() {
        stop();
        completed = false;
        // The size stays 0 until the next size report.
        videoWidth = videoHeight = 0;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOn);
        }
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setAudioSessionId(int id) {
        delegate.setAudioSessionId(id);
    }

    @Override
    public int getAudioSessionId() {
        return delegate.getAudioSessionId();
    }

    @Override
    public void attachAuxEffect(int effectId) {
        delegate.setAuxEffectId(effectId);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        // The delegate takes a single volume, so the two channels are averaged: 1.0 and 0.0 give
        // 0.5.
        delegate.setVolume((leftVolume + rightVolume) / 2);
    }

    @Override
    public boolean isPlaying() {
        int state = delegate.getPlaybackState();
        // A paused player, or one in any state other than 3 or 4, is not playing.
        return delegate.getPlayWhenReady() && (state == 3 || state == 4);
    }

    @Override
    public long getCurrentPosition() {
        return delegate.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return delegate.getDuration();
    }

    @Override
    public void release() {
        // Only the delegate is released; the listeners and flags are left as they are.
        delegate.release();
    }

    /** The content keeps the choice; the audio slot plays the track at its index in the content's list. */
    @Override
    public void setAudioTrack(DRMContent.AudioTrack audioTrack) {
        drmContent.setAudioTrack(audioTrack);
        delegate.setSelectedTrack(1, TrackUtils.indexOf(drmContent.getAudioTracks(), audioTrack));
    }

    @Override
    public void setVideoQualityLevelEvaluator(VideoQualityLevelEvaluator evaluator) {
        delegate.setVideoQualityLevelEvaluator(evaluator);
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public boolean isLooping() {
        return looping;
    }

    @Override public void setOnCompletionListener(OnCompletionListener listener) { completionListener = listener; }
    @Override public void setOnPreparedListener(OnPreparedListener listener) { preparedListener = listener; }
    @Override public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { bufferingUpdateListener = listener; }
    @Override public void setOnSeekCompleteListener(OnSeekCompleteListener listener) { seekCompleteListener = listener; }
    @Override public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) { videoSizeChangedListener = listener; }
    @Override public void setOnErrorListener(OnErrorListener listener) { errorListener = listener; }
    @Override public void setOnInfoListener(OnInfoListener listener) { infoListener = listener; }

    @Override
    public void updateCodecCounters(CodecCounters counters) {
        delegate.fillCodecCounters(counters);
    }

    @Override
    public void setNextMediaPlayer(MediaPlayer nextMediaPlayer) {
        this.nextMediaPlayer = nextMediaPlayer;
    }

    @Override
    public Object retrieveMediaPlayer() {
        // Hands out the delegate, the object that actually plays.
        return delegate;
    }
}
