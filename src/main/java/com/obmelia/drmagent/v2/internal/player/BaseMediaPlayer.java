/*
 * Base for media players that answers track and quality queries from the DRM content it was built
 * with and delivers subtitles to a timed-text listener on a looper's thread. Subclasses inherit
 * the getters and override the track, caption and quality setters, which do nothing here;
 * dispatchSubtitle is how subclasses hand subtitles to the listener.
 */
package com.obmelia.drmagent.v2.internal.player;

import android.os.Handler;
import android.os.Looper;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMAgentRuntime;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.util.List;

public abstract class BaseMediaPlayer implements MediaPlayer {
    protected PlayerType playerType;
    protected DRMContentImpl drmContent;

    protected final Handler handler;

    /**
     * Written by setOnTimedTextListener and read again when the posted callback runs; while it is
     * null, dispatchSubtitle drops subtitles without posting anything.
     */
    protected MediaPlayer.OnTimedTextListener listener;

    /**
     * Constructor.
     *
     * @param drmContent DRM content instance
     * @param mainLooper main looper
     * @param playerType player type
     */
    public BaseMediaPlayer(DRMContentImpl drmContent, Looper mainLooper,
                              PlayerType playerType) {
        DRMAgentRuntime.checkNotNull("drmContent", drmContent);

        DRMAgentRuntime.checkNotNull("playerType", playerType);

        DRMAgentRuntime.checkNotNull("mainLooper", mainLooper);

        this.playerType = playerType;
        this.drmContent = drmContent;

        // Binding the handler to the given looper makes every subtitle callback run on that
        // looper's thread, whatever thread calls dispatchSubtitle.
        handler = new Handler(mainLooper);
    }

    public final void dispatchSubtitle(final Subtitle subtitle) {
        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Checked again because the listener may be replaced or set to null between
                    // posting and running; the callback uses whichever listener is current at run
                    // time.
                    if (listener != null) {
                        listener.onSubtitle(BaseMediaPlayer.this, subtitle);
                    }
                }
            });
        }
    }

    @Override
    public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
        this.listener = listener;
    }

    @Override
    public DRMContent.AudioTrack getAudioTrack() {
        // Track and quality getters read straight from drmContent, so a setter that does nothing
        // here leaves what they return unchanged.
        return drmContent.getAudioTrack();
    }

    @Override
    public void setAudioTrack(DRMContent.AudioTrack audioTrack) {
        // Nothing to do by default
    }

    public void setAudioTrack(DRMContent.AudioTrack audioTrack, DRMContent.AudioQualityLevel audioQualityLevel) {

    }

    public List<DRMContent.AudioTrack> getAudioTracks() {
        return drmContent.getAudioTracks();
    }

    public DRMContent.SubtitleTrack getSubtitleTrack() {
        return drmContent.getSubtitleTrack();
    }

    public void setSubtitleTrack(DRMContent.SubtitleTrack subtitleTrack) {
        // Nothing to do by default
    }

    public void setupClosedCaptionTrack(int index, boolean hidden) {
        // Nothing to do by default
    }

    public void enableCloseCaptions() {

    }

    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return drmContent.getSubtitleTracks();
    }

    public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        return drmContent.getVideoQualityLevels();
    }

    public void setVideoQualityLevelEvaluator(MediaPlayer.VideoQualityLevelEvaluator evaluator) {
        // Nothing to do by default
    }
}
