/*
 * Plays a clear stream with two MediaPlayers: nonDrmPlayer holds the main asset, and the inherited
 * mediaPlayer plays the pre-roll URLs taken one at a time from preMedia. surfaceCreated calls
 * preparePlayers, which rebuilds both players and prepares only the main one asynchronously. The
 * first onPrepared then either parks the main player and loads the first advert, or starts the
 * main asset at once. Each onCompletion loads the next advert, switches back to the parked main
 * player after the last one, or finishes the activity when the main asset ends. Start and end
 * events go to the shared EventHandler, and ChromeCast is pointed at whichever player is active.
 */
package com.vallatia.whitebeam.cordova.obmelia.activities;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.vallatia.whitebeam.cordova.chromecast.CastMediaPlayerI;
import com.vallatia.whitebeam.cordova.chromecast.ChromeCastManager;
import com.vallatia.whitebeam.cordova.event.EventHandler;
import com.vallatia.whitebeam.cordova.event.PlayerEvent;
import com.vallatia.whitebeam.cordova.phone.PhoneCallListener;

import java.io.IOException;

/**
 * Plays clear (non-DRM) content, optionally preceded by pre-roll media.
 */
public class PlayMediaActivity extends PlayActivity implements
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener, PlayActivity.CellularListener,
        PlayActivity.FastForwardRewindListener, PlayActivity.SeekBarTrackingListener,
        PhoneCallListener {

    /**
     * Main-asset player. mediaPlayer plays pre-roll adverts first: onPrepared switches to it, and
     * onCompletion hands back to this player after the last pre-roll. createdSurfaceHolder is the
     * holder from surfaceCreated and is passed to the cast manager.
     */
    private MediaPlayer nonDrmPlayer;
    private SurfaceHolder createdSurfaceHolder;
    protected Animation fadeOutAnimation;

    /**
     * Registers this activity as each inherited listener before the views are used. A cast manager
     * is built only when a media route button exists. A duplicate EventHandler registration is
     * logged, not rethrown.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDrmContent = false;
        setCellularListener(this);
        setSeekBarTrackingListener(this);
        setFastForwardRewindListener(this);
        setPhoneCallListener(this);
        if(mediaRouteButton != null){
            this.chromeCastManager = new ChromeCastManager(this,
                    mediaRouteButton);
            setCastManager(chromeCastManager);
        }

        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

        eventHandler = EventHandler.getInstance();
        try {
            eventHandler.register(this);
        } catch (IllegalArgumentException e) {
            Log.e("PlayMediaActivity", "Object already registered");
        }
    }

    /**
     * Pauses the advert player in preference to the main one, then shows the play icon whether or
     * not anything was playing.
     */
    private void resetState() {
        if (isPlayerPlaying(mediaPlayer))
            mediaPlayer.pause();
        else if (isPlayerPlaying(nonDrmPlayer))
            nonDrmPlayer.pause();
        playPauseButton.setImageDrawable(getResources()
                .getDrawable(getPlayDrawableId()));
        playPauseButton
                .setContentDescription("mp play");
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * Unregisters before super.onDestroy; a second unregister is logged and ignored.
     */
    @Override
    public void onDestroy() {
        try {
            if (eventHandler != null) {
                eventHandler.unregister(this);
            }
        } catch (IllegalArgumentException e) {
            Log.e("PlayMediaActivity", "Event handler was already unregistered");
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While a remote display is active the local views are left alone.
        if(!ChromeCastManager.isRemoteDisplayActive()) {
            setupViews();
        }
    }

    /**
     * The main asset's position in seconds, the unit of the subtitle cues.
     */
    @Override
    protected final double getCurrentTime() {
        // Example: a position of 83500 ms gives 83.5. Before the player exists the result is 0.
        return nonDrmPlayer == null ? 0 : nonDrmPlayer.getCurrentPosition() / 1000d;
    }

    /**
     * Returns false for a null player or when isPlaying throws, for example on a released player.
     * This lets callers probe players that may already be gone.
     */
    private static boolean isPlayerPlaying(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (final IllegalStateException e) {
            } catch(final Exception e) {
            }
        }
        return false;

    }

    /**
     * Releases any earlier players first, so a second surfaceCreated does not leave the old ones
     * running. mediaPlayer gets no data source here; onPrepared loads it with an advert URL only
     * if pre-roll is pending.
     */
    @Override
    protected final void preparePlayers() {
        super.preparePlayers();
        if (streamUri != null) {
            releasePlayer(mediaPlayer);
            mediaPlayer = new MediaPlayer();
            new StringBuilder("Initiating non-DRM play: ").append(streamUri.toString());
            releasePlayer(nonDrmPlayer);
            nonDrmPlayer = new MediaPlayer();
            setDataSourceQuietly(streamUri.toString(), nonDrmPlayer);
            // Only the main player is prepared at this point, so its onPrepared is the first
            // callback and decides whether adverts go first.
            setupPlayer(nonDrmPlayer, surfaceHolder);
        }
    }

    /**
     * Attaches this activity to every callback, binds the surface and starts asynchronous
     * preparation. If prepareAsync throws, the exception is only logged, so onPrepared never fires
     * for that player.
     */
    private void setupPlayer(MediaPlayer mediaPlayer, SurfaceHolder holder) {
        setMediaListeners(this, mediaPlayer);
        mediaPlayer.setDisplay(holder);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setScreenOnWhilePlaying(true);

        try {
            mediaPlayer.prepareAsync();
        } catch (final IllegalArgumentException e) {
            e.printStackTrace();
        } catch (final SecurityException e) {
            e.printStackTrace();
        } catch (final IllegalStateException e) {
            Log.e("PlayMediaActivity", "Could not prepare mediaplayer for playback");
            e.printStackTrace();
        }
        createPositionUpdater(mediaPlayer);

        // Do not activate the callback when it has already been set up by
        // the previous playback.
        if (hideControlsRunnable == null) {
            // Both runnables are created once and reused by later players.
            hideControlsRunnable = new Runnable() {

                @Override
                public void run() {
                    hideControls();
                }
            };
        }
        if (seekRunnable == null) {
            seekRunnable = new Runnable() {

                @Override
                public void run() {
                    // Clearing scrubPending lets the next onScrubEnd perform a real seek.
                    scrubPending = false;
                }
            };
        }
    }

    /**
     * Play/pause handler for the main asset, installed once adverts are over. It does nothing
     * while the player reports position 0, so a tap before playback has advanced is ignored.
     * Either way the controls timer is reset.
     */
    View.OnClickListener nonDrmPlayPauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new StringBuilder("Opening URL: ").append(streamUri);
            v.startAnimation(fadeOutAnimation);

            if (!isPlayerPlaying(nonDrmPlayer)) {
                if (nonDrmPlayer.getCurrentPosition() > 0) {
                    try {
                        // The event carries the inherited currentPosition, not the player's own
                        // position.
                        postEvent(eventHandler,
                                PlayerEvent.Type.USER_PLAY,
                                new String[] { Long.toString(currentPosition) });
                        nonDrmPlayer.start();
                        playPauseButton.setImageDrawable(getResources()
                                .getDrawable(getPauseDrawableId()));
                        playPauseButton
                                .setContentDescription("mp pause");

                    } catch (final IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (final SecurityException e) {
                        e.printStackTrace();
                    } catch (final IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (nonDrmPlayer.getCurrentPosition() > 0) {
                    try {
                        postEvent(eventHandler,
                                PlayerEvent.Type.USER_PAUSE,
                                new String[] { Long.toString(currentPosition) });

                        nonDrmPlayer.pause();
                        playPauseButton.setImageDrawable(getResources()
                                .getDrawable(getPlayDrawableId()));
                        playPauseButton
                                .setContentDescription("mp play");
                    } catch (final IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (final SecurityException e) {
                        e.printStackTrace();
                    } catch (final IllegalStateException e) {
                        e.printStackTrace();
                    }
                    // The playback time is broadcast on pause only outside adverts.
                    if (!inAdvert) {
                        broadcastPlaybackTime(currentPosition);
                    }
                }
            }
            resetControlsTimer();
        }
    };

    /**
     * loadingPending is set on every update. Below 100 percent the loading indicator is shown; at
     * exactly 100 the subtitle button is shown.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        loadingPending = true;
        new StringBuilder("Buffering ").append(percent).append(" %");
        if (percent < 100 ) {
            showLoading();
        } else {
            showSubtitleButton();
        }
    }

    /**
     * Moves through the pre-roll chain. While preMedia still holds URLs, the advert player is
     * reset and reloaded. After the last advert it switches to the parked main player. When the
     * main asset itself completes, the activity finishes.
     */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        cancelPositionUpdates();
        if (hasPreMedia && !preMedia.isEmpty()) {
            if (this.mediaPlayer != null) {

                inAdvert = true;
                // remove(0) consumes one URL per advert, so the list empties after the last one
                // and the next completion takes the switch-to-main branch.
                final String mediaUrl = preMedia.remove(0);
                this.mediaPlayer.stop();
                this.mediaPlayer.setDisplay(null);
                // reset returns the player to idle, which setDataSource requires before it can
                // load the next URL.
                this.mediaPlayer.reset();
                if(chromeCastManager != null &&
                        ChromeCastManager.isRemoteDisplayActive()) {
                    ChromeCastManager.stopPresentation();
                } else {
                    Surface surface = surfaceHolder.getSurface();
                    clearSurface(surface);
                }
                if(chromeCastManager != null && ChromeCastManager.isRemoteDisplayActive()) {
                    // cast route
                } else if(surfaceHolder == null
                        || !surfaceHolder.getSurface().isValid()) {
                    // With no valid local surface the method returns here. The URL has already
                    // been removed from preMedia and nothing is prepared.
                    return;
                } else {
                    this.mediaPlayer.setDisplay(surfaceHolder);
                }


                setDataSourceQuietly(mediaUrl, this.mediaPlayer);
                try {
                    // Prepared asynchronously; onPrepared starts the advert and scales the video.
                    this.mediaPlayer.prepareAsync();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }

                showLoading();
            }
        } else {
            if (inAdvert) {
                postEvent(eventHandler, PlayerEvent.Type.ADVERTS_END,
                        new String[] { Long.toString(currentPosition) });
                inAdvert = false;
                // Reset before MAIN_ASSET_PLAY_START is posted below, so that event reports
                // position 0.
                currentPosition = 0;
                if(chromeCastManager != null && ChromeCastManager.isRemoteDisplayActive()) {
                    ChromeCastManager.stopPresentation();
                } else {
                    this.mediaPlayer.setDisplay(null);
                    final Surface surface = surfaceHolder.getSurface();
                    clearSurface(surface);
                }
                // The advert player is released and nulled, so later checks such as
                // onCellularAccepted fall through to nonDrmPlayer.
                releasePlayer(this.mediaPlayer);
                this.mediaPlayer = null;

                if (nonDrmPlayer != null) {
                    seekBarReady = true;
                    playPauseButton
                            .setOnClickListener(nonDrmPlayPauseClickListener);
                    hideAdBanner();
                    showLoading();
                    // The main player's listeners were removed when adverts began. Reattaching
                    // them lets its completion, errors and seeks reach this activity again.
                    setMediaListeners(this, nonDrmPlayer);
                    createPositionUpdater(nonDrmPlayer);
                    if (surfaceHolder == null
                            || !surfaceHolder.getSurface().isValid()) {
                        return;
                    } else {
                        nonDrmPlayer.setDisplay(surfaceHolder);
                        // Setup ChromeCast
                        if (chromeCastManager != null) {
                            // The cast wrapper always reads nonDrmPlayer, so the cast manager
                            // follows the main asset from here on.
                            final CastMediaPlayerI castMediaplayer = new CastMediaPlayerI() {
                                @Override
                                public void setDisplay(SurfaceHolder holder) {
                                    nonDrmPlayer.setDisplay(holder);
                                }

                                @Override
                                public float getVideoWidth() {
                                    return nonDrmPlayer.getVideoWidth();
                                }

                                @Override
                                public float getVideoHeight() {
                                    return nonDrmPlayer.getVideoHeight();
                                }
                            };

                            chromeCastManager.setMediaPlayer(castMediaplayer, createdSurfaceHolder);
                            if (isCasting && castDevice != null) {
                                chromeCastManager.setSelectedDevice(castDevice);
                                chromeCastManager.startRemoteDisplay();
                            }
                        }
                        // nonDrmPlayer was prepared before the adverts started, so it can be
                        // started directly without another prepare.
                        startMainAsset(nonDrmPlayer);
                        postEvent(eventHandler,
                                PlayerEvent.Type.MAIN_ASSET_PLAY_START,
                                new String[] {
                                        contentId,
                                        "TODO",
                                        Integer.toString(nonDrmPlayer.getDuration()),
                                        Long.toString(currentPosition),
                                        Integer.toString(nonDrmPlayer.getVideoWidth()),
                                        Integer.toString(nonDrmPlayer.getVideoHeight()),
                                        getAudioLanguage(nonDrmPlayer)
                                });
                        scaleVideo(nonDrmPlayer.getVideoWidth(),
                                nonDrmPlayer.getVideoHeight());
                    }
                }
            } else {
                // Set before the end event and the finish, so any later check of startOver sees
                // that the asset ran to the end.
                startOver = true;
                postEvent(eventHandler, PlayerEvent.Type.MAIN_ASSET_PLAY_END,
                        new String[] { Long.toString(currentPosition) });

                // postAtFrontOfQueue runs this ahead of other queued UI work, so the icon change
                // and finish are not delayed behind it.
                uiHandler.postAtFrontOfQueue(new Runnable() {

                    @Override
                    public void run() {
                        playPauseButton.setImageDrawable(getResources()
                                .getDrawable(getPlayDrawableId()));
                        playPauseButton
                                .setContentDescription("mp play");
                        finish();
                    }
                });
            }
        }
    }

    /**
     * Zero sizes are logged and ignored. The first valid size is stored in pendingSeekX and
     * pendingSeekY, and later sizes do not overwrite it.
     */
    @Override
    public void onVideoSizeChanged(final MediaPlayer mp, final int width, final int height) {
        new StringBuilder("onVideoSizeChanged called: ").append(mp.getCurrentPosition())
                .append("(").append(width).append("/").append(height).append(")");
        if (width == 0 || height == 0) {
            Log.e("PlayMediaActivity", "invalid video width(" + width + ") or height(" + height
                    + ")");
            return;
        }
        if (pendingSeekX == 0) {
            pendingSeekX = width;
            pendingSeekY = height;
        }
        ffwRwdActive = true;
        scaleVideo(width, height);

        // Once seekBarReady is set, a size change on a player that is not playing starts the main
        // asset.
        if (!mp.isPlaying() && seekBarReady && ffwRwdActive) {
            startMainAsset(mp);
        }

        // A running remote display is resized to match the new video size.
        if(ChromeCastManager.isRemoteDisplayActive()) {
            ChromeCastManager.setVideoSize(width, height);
        }
    }

    /**
     * Called first for the main player and then once per advert. On the first call with pre-roll
     * pending, controlsAutoHide is true and is then cleared. That makes it a one-shot gate: the
     * first call sets up the advert, and later calls start it.
     */
    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        if (inAdvert || (preMedia != null && !preMedia.isEmpty())) {
            
            if (controlsAutoHide) {
                showAdBanner();
                inAdvert = true;
                controlsAutoHide = false;
                String mediaUrl = preMedia.remove(0);
                // Parks the prepared main player. Without its listeners and display, its callbacks
                // cannot interleave with the advert's until onCompletion reattaches them.
                setMediaListeners(null, nonDrmPlayer);
                nonDrmPlayer.setDisplay(null);
                // Setup the pre-roll player
                if (this.mediaPlayer != null) {
                    setDataSourceQuietly(mediaUrl, this.mediaPlayer);
                    // setupPlayer prepares the advert asynchronously, which brings control back
                    // here through the else branch.
                    setupPlayer(this.mediaPlayer, surfaceHolder);
                }
                if (mediaRouteButton != null) {
                    // A new cast manager is built on each pass, bound to the advert player through
                    // the wrapper below.
                    chromeCastManager = new ChromeCastManager(this, mediaRouteButton);
                    // Setup ChromeCast
                    if (this.mediaPlayer != null) {
                        final CastMediaPlayerI castPreRollMediaplayer = new CastMediaPlayerI() {
                            @Override
                            public void setDisplay(SurfaceHolder holder) {
                                PlayMediaActivity.this.mediaPlayer.setDisplay(holder);
                            }

                            @Override
                            public float getVideoWidth() {
                                return PlayMediaActivity.this.mediaPlayer.getVideoWidth();
                            }

                            @Override
                            public float getVideoHeight() {
                                return PlayMediaActivity.this.mediaPlayer.getVideoHeight();
                            }
                        };

                        chromeCastManager.setMediaPlayer(castPreRollMediaplayer, createdSurfaceHolder);
                        if (isCasting && castDevice != null) {
                            chromeCastManager.setSelectedDevice(castDevice);
                            chromeCastManager.startRemoteDisplay();
                        }
                    }
                }
            } else {

                // Second and later calls during pre-roll: the advert player has just finished
                // preparing.
                if (this.mediaPlayer != null) {
                    // During adverts the button uses the inherited listener, not
                    // nonDrmPlayPauseClickListener.
                    playPauseButton
                            .setOnClickListener(playPauseClickListener);
                    scaleVideo(this.mediaPlayer.getVideoWidth(),
                            this.mediaPlayer.getVideoHeight());
                    // Scaling happens before start so the first advert frame uses the advert's own
                    // dimensions.
                    startPlayback(this.mediaPlayer, true);
                    postEvent(eventHandler,
                            PlayerEvent.Type.ADVERTS_START,
                            new String[] { contentId, "TODO",
                                    Integer.toString(this.mediaPlayer.getDuration()), "0",
                                    Integer.toString(this.mediaPlayer.getVideoWidth()),
                                    Integer.toString(this.mediaPlayer.getVideoHeight()),
                                    getAudioLanguage(this.mediaPlayer)
                            });
                }

            }
        } else {
            // No pre-roll: the main asset starts straight away, and the seek bar and play/pause
            // handler are enabled for it.
            seekBarReady = true;
            playPauseButton.setOnClickListener(nonDrmPlayPauseClickListener);
            hideAdBanner();
            // We're no longer interested in callbacks, cancel them.
            if (this.mediaPlayer != null) {
                // Listeners are cleared before release so the unused advert player sends no
                // further callbacks here.
                setMediaListeners(null, this.mediaPlayer);
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            if (nonDrmPlayer != null) {
                scaleVideo(nonDrmPlayer.getVideoWidth(), nonDrmPlayer.getVideoHeight());
                startMainAsset(nonDrmPlayer);
                postEvent(eventHandler, PlayerEvent.Type.MAIN_ASSET_PLAY_START,
                        new String[] { contentId, "TODO",
                                Integer.toString(nonDrmPlayer.getDuration()),
                                Long.toString(currentPosition),
                                Integer.toString(nonDrmPlayer.getVideoWidth()),
                                Integer.toString(nonDrmPlayer.getVideoHeight()),
                                getAudioLanguage(nonDrmPlayer)
                        });
            }
            if (mediaRouteButton != null) {
                chromeCastManager = new ChromeCastManager(this, mediaRouteButton);
                // Setup ChromeCast
                if (nonDrmPlayer != null) {
                    final CastMediaPlayerI castMediaplayer = new CastMediaPlayerI() {
                        @Override
                        public void setDisplay(SurfaceHolder holder) {
                            nonDrmPlayer.setDisplay(holder);
                        }

                        @Override
                        public float getVideoWidth() {
                            return nonDrmPlayer.getVideoWidth();
                        }

                        @Override
                        public float getVideoHeight() {
                            return nonDrmPlayer.getVideoHeight();
                        }
                    };

                    chromeCastManager.setMediaPlayer(castMediaplayer, createdSurfaceHolder);
                    if (isCasting && castDevice != null) {
                        chromeCastManager.setSelectedDevice(castDevice);
                        chromeCastManager.startRemoteDisplay();
                    }
                }
            }
        }
    }

    /**
     * Keeps the holder for the cast manager, then rebuilds both players. Every new surface
     * therefore restarts preparation from the beginning.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        createdSurfaceHolder = holder;
        preparePlayers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While casting, the players keep running for the remote display. Otherwise both are
        // released and nulled, and playback only resumes through a later surfaceCreated.
        if(!ChromeCastManager.isRemoteDisplayActive()) {
            releasePlayer(nonDrmPlayer);
            if (mediaPlayer != null) {
                releasePlayer(mediaPlayer);
            }
            nonDrmPlayer = null;
            mediaPlayer = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The remote display service is stopped only if a cast manager was ever created.
     */
    @Override
    public void finish() {
        if (chromeCastManager != null) {
            ChromeCastManager.stopRemoteDisplayService();
        }

        super.finish();
    }

    /**
     * Listeners are cleared first so stop and reset do not call back into this activity. An
     * IllegalStateException, for example from a player already released, is ignored.
     */
    private void releasePlayer(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            setMediaListeners(null, mediaPlayer);
            try {
                if (ffwRwdActive && isPlayerPlaying(mediaPlayer))
                    mediaPlayer.stop();
                mediaPlayer.setDisplay(null);
                mediaPlayer.reset();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                // nothing much we can do here.
            }
        }
    }

    /**
     * Each cast only succeeds if the listener implements all six interfaces. Callers pass either
     * this activity, which does, or null, which clears every callback.
     */
    private static void setMediaListeners(Object listener,
                                   MediaPlayer mediaPlayer) {
        new StringBuilder("setMediaListeners for ").append(mediaPlayer);
        mediaPlayer.setOnErrorListener((MediaPlayer.OnErrorListener) listener);
        mediaPlayer.setOnBufferingUpdateListener((MediaPlayer.OnBufferingUpdateListener) listener);
        mediaPlayer.setOnCompletionListener((MediaPlayer.OnCompletionListener) listener);
        mediaPlayer.setOnPreparedListener((MediaPlayer.OnPreparedListener) listener);
        mediaPlayer.setOnVideoSizeChangedListener((MediaPlayer.OnVideoSizeChangedListener) listener);
        mediaPlayer.setOnSeekCompleteListener((MediaPlayer.OnSeekCompleteListener) listener);
    }

    /**
     * During adverts, or for extras other than -38, it returns false, and MediaPlayer then calls
     * onCompletion. For an advert that means moving on to the next advert or to the main asset.
     * Extra -38 on the main asset stores the code and finishes with an error, and returning true
     * suppresses onCompletion.
     */
    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {

        new StringBuilder("onError: what: ").append(what).append(" extra: ").append(extra);
        if (!inAdvert) {
            if (mediaPlayer != null) {
                seeking = true;
                if (extra == -32) {
                    return false;
                } else if (extra == -38) {
                    errorCode = extra;
                    finishWithError();
                    return true;

                } else {
                    return false;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
        new StringBuilder("onInfo what: ").append(what).append(" extra: ").append(extra);
        // Returning true marks every info event as handled; none is acted on.
        return true;
    }

    @Override
    public void onSeekComplete(final MediaPlayer mediaPlayer) {
        // Re-enables the seek bar that onScrubEnd disabled while the seek ran.
        seeking = false;

        seekBar.setEnabled(true);
        showSubtitleButton();
        new StringBuilder("onSeekComplete: ").append(mediaPlayer.getCurrentPosition());
    }

    /**
     * Only the first dialog passed in is kept and shown. Later calls still pause playback but show
     * nothing.
     */
    private AlertDialog cellularDialog;

    @Override
    public final void onCellularDialogShown(AlertDialog cellularAlertDialog) {
        resetState();
        if (cellularDialog == null) {
            cellularDialog = cellularAlertDialog;
            cellularDialog.show();
        }
    }

    @Override
    public final void onCellularAccepted() {
        // The advert player is resumed if it still exists; otherwise the main player is resumed.
        if(mediaPlayer!=null) {
            mediaPlayer.start();
        } else if (nonDrmPlayer != null) {
            nonDrmPlayer.start();
        }

    }

    @Override
    public final void onCellularDeclined() {
        // Declining cellular use ends the activity through finishWithError with error code 8.
        errorCode = 8;
        finishWithError();

    }

    /**
     * While scrubPending is false, the main player seeks to scrubProgress, the time is broadcast,
     * and the seek bar stays disabled until onSeekComplete. Otherwise the seek is skipped and the
     * bar is re-enabled at once.
     */
    @Override
    public final void onScrubEnd() {
        if (!scrubPending) {
            new StringBuilder("Seeking to: ").append(scrubProgress);
            try {
                nonDrmPlayer.seekTo(scrubProgress);
            } catch (final IllegalStateException e) {
                e.printStackTrace();
            }

            broadcastPlaybackTime(scrubProgress);
            showLoading();
            seekBar.setEnabled(false);
        } else {
            seeking = false;
            seekBar.setEnabled(true);
        }
    }

    private void seekPlayerTo(final int currentTime) {
        // The control panel is made visible on every tick so the jump can be seen.
        controlPanel.setVisibility(View.VISIBLE);
        nonDrmPlayer.seekTo(currentTime);
    }

    @Override
    public final void onSeekStopped() {
        // Ending a fast-forward or rewind stops the feedback and resumes play. Otherwise the call
        // toggles between play and pause.
        if (ffwRunning || rwdRunning) {
            stopSeekFeedback();
            nonDrmPlayer.start();
        } else {
            if (nonDrmPlayer.isPlaying()) {
                nonDrmPlayer.pause();
            } else {
                nonDrmPlayer.start();
            }
        }
    }

    @Override
    public final void onFastForwardTick() {
        if (nonDrmPlayer != null) {
            // Example: if the position were 50000 ms and ffwRwdSpeedMs 10000, the target is 60000;
            // with a duration of 55000 the feedback stops instead of seeking.
            final int currentTime = nonDrmPlayer.getCurrentPosition()
                    + ffwRwdSpeedMs;
            if (currentTime > (int) duration) {
                stopSeekFeedback();
            } else {
                seekPlayerTo(currentTime);
            }
        }
    }

    @Override
    public final void onRewindTick() {
        if (nonDrmPlayer != null) {
            final int currentTime = nonDrmPlayer.getCurrentPosition()
                    - ffwRwdSpeedMs;
            // Negative targets stop the feedback rather than being clamped to 0. For example, 4000
            // minus 10000 gives -6000, which stops.
            if (currentTime < 0 || currentTime > (int) duration) {
                stopSeekFeedback();
            } else {
                seekPlayerTo(currentTime);
            }
        }
    }

    @Override
    public final void onCallStarted() {
        // An incoming call pauses playback the same way as the cellular dialog does.
        resetState();
    }

    @Override
    public final void onCallEnded() {
        // Only the views are rebuilt; nothing here restarts the player that onCallStarted paused.
        setupViews();
    }

}
