/*
 * Base class for exoplayer playback sources. prepare stores the delegate and the callback, then
 * runs the subclass's startLoading on a new background thread, so startLoading can rely on request
 * and listener being set. setLevelEvaluator keeps the evaluator and forwards it to
 * qualityEvaluator when one already exists, so a subclass that creates qualityEvaluator later must
 * hand it levelEvaluator itself.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

/**
 * Abstract implementation for playback sources that can be used by exoplayer.
 * 
 */
public abstract class AbstractExoplayerSource implements ExoplayerDelegate.PlayerHost
{
    /**
     * The content
     */
    protected final DRMContentImpl content;
    protected final PlaybackSourceFactory config;
    protected ExoplayerDelegate request;
    protected ExoplayerDelegate.SourceCallback listener;
    protected AdaptiveQualityEvaluator qualityEvaluator;
    protected MediaPlayer.VideoQualityLevelEvaluator levelEvaluator;

    public AbstractExoplayerSource(DRMContentImpl content, PlaybackSourceFactory config)
    {
        this.content = content;
        this.config = config;
    }

    @Override
    public final void prepare(ExoplayerDelegate request, ExoplayerDelegate.SourceCallback listener)
    {
        this.request = request;
        this.listener = listener;

        // start loading on a background thread
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                startLoading();
            }
        }).start();
    }

    /**
     * Runs on the thread started by prepare, never on the caller's thread.
     */
    protected abstract void startLoading();

    @Override
    public final void setLevelEvaluator(MediaPlayer.VideoQualityLevelEvaluator evaluator)
    {
        this.levelEvaluator = evaluator;

        if (qualityEvaluator != null)
        {
            qualityEvaluator.setLevelEvaluator(levelEvaluator);
        }
    }

}
