/*
 * Wraps a BaseMediaPlayer and passes almost every MediaPlayer call straight through to it, with
 * arguments and results unchanged. It adds two things. Subtitles offered through subtitleAvailable
 * go to the wrapped player's dispatchSubtitle, and release also tells the owning DRMContentImpl
 * that its player is gone. The only state of its own is the released flag, which makes sure the
 * content hears of the release once. Call-order rules, such as prepare before start, are left to
 * the wrapped player.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.player.BaseMediaPlayer;
import com.obmelia.drmagent.v2.mediaplayer.CodecCounters;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;

/**
 * The media player handed to the application: the player in use underneath, plus the content's
 * subtitles, and the content told when it is released.
 */
public final class DelegatingMediaPlayer implements MediaPlayer {

    /**
     * Every call is forwarded to this player. MediaPlayerFactory builds it for the same content
     * that is passed alongside.
     */
    private final BaseMediaPlayer player;
    /**
     * Told once, on the first release, through onMediaPlayerReleased.
     */
    private final DRMContentImpl content;
    /**
     * A plain field with no locking, so the once-only notification assumes release is called from
     * one thread.
     */
    private boolean released;

    /**
     * Package-private, so instances come from MediaPlayerFactory.create, which pairs the inner
     * player with its content.
     */
    DelegatingMediaPlayer(BaseMediaPlayer player, DRMContentImpl content) {
        this.player = player;
        this.content = content;
    }

    public final void subtitleAvailable(Subtitle subtitle) {
        player.dispatchSubtitle(subtitle);
    }

    @Override
    public final void release() {
        // The player is released before the flag is checked, so every call reaches it; only the
        // content callback is guarded. Example: release(); release(); calls player.release twice
        // and onMediaPlayerReleased once.
        player.release();
        if (!released) {
            released = true;
            content.onMediaPlayerReleased();
        }
    }

    /**
     * From here on, each method forwards one to one. Exceptions from the wrapped player propagate
     * unchanged, for example the IOException from prepare.
     */
    @Override public final void setDisplay(SurfaceHolder surfaceHolder) { player.setDisplay(surfaceHolder); }
    @Override public final void setSurface(Surface surface) { player.setSurface(surface); }
    @Override public final void pause() { player.pause(); }
    @Override public final void start() { player.start(); }
    @Override public final void stop() { player.stop(); }
    @Override public final void seekTo(long msec) { player.seekTo(msec); }
    @Override public final void prepare() throws IOException { player.prepare(); }
    @Override public final void prepareAsync() { player.prepareAsync(); }
    @Override public final void reset() { player.reset(); }
    @Override public final void setScreenOnWhilePlaying(boolean screenOn) { player.setScreenOnWhilePlaying(screenOn); }
    @Override public final void setWakeMode(Context context, int mode) { player.setWakeMode(context, mode); }
    @Override public final void setAudioSessionId(int id) { player.setAudioSessionId(id); }
    @Override public final int getAudioSessionId() { return player.getAudioSessionId(); }
    @Override public final void attachAuxEffect(int effectId) { player.attachAuxEffect(effectId); }
    @Override public final void setVolume(float leftVolume, float rightVolume) { player.setVolume(leftVolume, rightVolume); }
    @Override public final boolean isPlaying() { return player.isPlaying(); }
    @Override public final long getCurrentPosition() { return player.getCurrentPosition(); }
    @Override public final long getDuration() { return player.getDuration(); }
    @Override public final void setAudioTrack(DRMContent.AudioTrack audioTrack) { player.setAudioTrack(audioTrack); }
    @Override public final DRMContent.AudioTrack getAudioTrack() { return player.getAudioTrack(); }
    @Override public final int getVideoWidth() { return player.getVideoWidth(); }
    @Override public final int getVideoHeight() { return player.getVideoHeight(); }
    @Override public final void setLooping(boolean looping) { player.setLooping(looping); }
    @Override public final boolean isLooping() { return player.isLooping(); }
    @Override public final void setOnCompletionListener(OnCompletionListener l) { player.setOnCompletionListener(l); }
    @Override public final void setOnPreparedListener(OnPreparedListener l) { player.setOnPreparedListener(l); }
    @Override public final void setOnBufferingUpdateListener(OnBufferingUpdateListener l) { player.setOnBufferingUpdateListener(l); }
    @Override public final void setOnSeekCompleteListener(OnSeekCompleteListener l) { player.setOnSeekCompleteListener(l); }
    @Override public final void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { player.setOnVideoSizeChangedListener(l); }
    @Override public final void setOnErrorListener(OnErrorListener l) { player.setOnErrorListener(l); }
    @Override public final void setOnInfoListener(OnInfoListener l) { player.setOnInfoListener(l); }
    @Override public final void setOnTimedTextListener(OnTimedTextListener l) { player.setOnTimedTextListener(l); }
    @Override public final void updateCodecCounters(CodecCounters counters) { player.updateCodecCounters(counters); }
    /**
     * The application's MediaPlayer is passed on as given (possibly another
     * DelegatingMediaPlayer), not unwrapped to its inner player.
     */
    @Override public final void setNextMediaPlayer(MediaPlayer next) { player.setNextMediaPlayer(next); }
    /**
     * Exposes whatever object the wrapped player returns, so callers get past this wrapper.
     */
    @Override public final Object retrieveMediaPlayer() { return player.retrieveMediaPlayer(); }
}
