package com.obmelia.drmagent.v2.mediaplayer;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;

/**
 * This interface defines what an implementation of the mediaplayer must provide
 */
public interface MediaPlayer {

	/**
	 * Set a surface as the display for the video
	 * 
	 * @param surfaceHolder
	 *            The SurfaceHolder object who's surface will be used
	 */
	void setDisplay(SurfaceHolder surfaceHolder);

	/**
	 * Set a surface as the display for the video
	 * 
	 * @param surface
	 *            The surface to which the video will be drawn.
	 */
	void setSurface(Surface surface);

	void pause() throws IllegalStateException;

	void start() throws IllegalStateException;

	void stop() throws IllegalStateException;

	/**
	 * Takes a long rather than an int, so offsets beyond Integer.MAX_VALUE milliseconds (about
	 * 24.8 days) still fit.
	 */
	void seekTo(long msec) throws IllegalStateException;

	/**
	 * Only prepare declares the checked IOException. prepareAsync has no checked way to report
	 * failure, so its errors have to reach the caller through a listener.
	 */
	void prepare() throws IOException, IllegalStateException;

	void prepareAsync() throws IllegalStateException;

	/**
	 * Reset the MediaPlayer to its unprepared state.
	 */
	void reset();

	void setScreenOnWhilePlaying(boolean screenOn);

	void setWakeMode(Context context, int mode);

	void setAudioSessionId(int id) throws IllegalArgumentException, IllegalStateException;

	int getAudioSessionId();

	void attachAuxEffect(int effectId);

	void setVolume(float leftVolume, float rightVolume);

	boolean isPlaying();

	/**
	 * This is returned as a long, the same type seekTo takes, so a value read here can be passed
	 * back without narrowing.
	 */
	long getCurrentPosition();

	long getDuration();

	void release();

	/**
	 * Set the audio track
	 * 
	 * @param audioTrack
	 *            audio track to be used
	 */
	void setAudioTrack(DRMContent.AudioTrack audioTrack);

	/**
	 * Get the selected audio track
	 * 
	 * @return the selected audio track
	 */
	DRMContent.AudioTrack getAudioTrack();

	int getVideoWidth();

	int getVideoHeight();

	void setLooping(boolean looping);

	boolean isLooping();

	/**
	 * Register a callback to be invoked when the end of a media source has been
	 * reached during playback.
	 * 
	 * @param completionListener
	 *            the completionListener that will be called
	 */
	void setOnCompletionListener(OnCompletionListener completionListener);

	/**
	 * Register a callback to be invoked when the media source is ready for
	 * playback.
	 * 
	 * @param preparedListener
	 *            the preparedListener that will be called
	 */
	void setOnPreparedListener(OnPreparedListener preparedListener);

	/**
	 * Register a callback to be invoked when the status of a network stream's
	 * buffer has changed.
	 * 
	 * @param listener
	 *            the listener that will be called
	 */
	void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	/**
	 * Register a callback to be invoked when a seek operation has been completed.
	 * 
	 * @param listener
	 *            the listener that will be called
	 */
	void setOnSeekCompleteListener(OnSeekCompleteListener listener);

	/**
	 * Register a callback to be invoked when the video size is known or updated.
	 * 
	 * @param listener
	 *            the listener that will be called
	 */
	void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

	/**
	 * Register a callback to be invoked when an error has happened during an
	 * asynchronous operation.
	 * 
	 * @param listener
	 *            the listener that will be called
	 */
	void setOnErrorListener(OnErrorListener listener);

	/**
	 * Register a callback to be invoked when an info or warning is available.
	 * 
	 * @param listener
	 *            the listener that will be called
	 */
	void setOnInfoListener(OnInfoListener listener);

	/**
	 * Register a callback to be invoked when a track has timed text available.
	 * 
	 * @param listener
	 *            Subtitle listener
	 */
	void setOnTimedTextListener(OnTimedTextListener listener);

	/**
	 * Provide codec counters to the player
	 * 
	 * @param counters
	 *            codec counters
	 */
	void updateCodecCounters(CodecCounters counters);

	/**
	 * Set a next MediaPlayer
	 * 
	 * @param nextMediaPlayer
	 *            Next media player to be played after completion of current
	 *            media player
	 */
	void setNextMediaPlayer(MediaPlayer nextMediaPlayer);

	/**
	 * Get the underlying MediaPlayer object
	 */
	Object retrieveMediaPlayer();

	/**
	 * Returns a VideoQualityLevel suggested by the application given the
	 * current playback state
	 * 
	 */
	public interface VideoQualityLevelEvaluator {

		/**
		 * Ask the app for a preference
		 * 
		 * @return suggested VideoQualityLevel
		 */
		DRMContent.VideoQualityLevel getQualityLevel();

	}

	/** Called to report currently played/buffered position */
	public interface OnBufferingUpdateListener {

		void onBufferingUpdate(MediaPlayer mp, int percent);

	}

	/** Called when the end of a media source has been reached */
	public interface OnCompletionListener {

		void onCompletion(MediaPlayer mp);

	}

	/** Called to indicate an info or a warning. */
	public interface OnInfoListener {

		/**
		 * An implementor has to supply both overloads: one gets the raw what/extra codes, the
		 * other the typed OnInfoEventType with an arbitrary payload.
		 */
		boolean onInfo(MediaPlayer mp, int what, int extra);

		/**
		 * extra is an Object whose type depends on the event, so a listener must check it before
		 * casting.
		 */
		boolean onInfo(MediaPlayer mp, OnInfoEventType infoEventType, Object extra);

	}

	/**
	 * Definition of errors that are or can be sent by {@link OnErrorListener}.
	 * <br/>
	 * The only extra error is {@link MEDIA_ERROR_THIRD_PARTY_ERROR_MESSAGE} that is used when custom subclasses of
	 * MediaPlayer send custom error codes.
	 */
	public enum OnErrorEventType {

		/**
		 * fromCode also returns this constant for any unmatched code, so after lookup a real code
		 * 1 and an unrecognised code look the same.
		 */
		MEDIA_ERROR_UNKNOWN(1),

		MEDIA_ERROR_SERVER_DIED(100),

		MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK(200),

		// I/O error
		MEDIA_ERROR_IO(-1004),

		// Bitstream does not conform to the related coding
		// standard or file spec
		MEDIA_ERROR_MALFORMED(-1007),

		// It is technically good but cannot be handled
		MEDIA_ERROR_UNSUPPORTED(-1010),

		MEDIA_ERROR_TIMED_OUT(-110),

		// Error generated by a third party MediaPlayer
		MEDIA_ERROR_THIRD_PARTY_ERROR_MESSAGE(-1);

		// Numerical value
		private int code;

		/**
		 * Constructor
		 * 
		 * @param aCode
		 */
		OnErrorEventType(int aCode) {
			this.code = aCode;
		}

		/**
		 * Retrieve an event from a code
		 * 
		 * @param aCode
		 *            Event code
		 * @return Event
		 */
		public static OnErrorEventType fromCode(int aCode) {
			// Codes that are not listed, such as 0 or 701, fall back to MEDIA_ERROR_UNKNOWN rather
			// than null, so callers need no null check.
			OnErrorEventType type = MEDIA_ERROR_UNKNOWN;

			// A linear scan is used. values() returns a fresh array on each call, which costs
			// little for eight constants.
			for (OnErrorEventType t : OnErrorEventType.values()) {
				if (t.code == aCode) {
					type = t;
					// The scan stops at the first match, so declaration order decides which
					// constant wins if two ever share a code. New codes should stay distinct.
					break;
				}
			}
			return type;
		}

	}

	/** Called when an asynchronous operation within the MediaPlayer encounters a problem */
	public interface OnErrorListener {

		boolean onError(MediaPlayer mp, int what, int extra);

		/**
		 * The typed form can be built from a raw what value with OnErrorEventType.fromCode.
		 */
		boolean onError(MediaPlayer mp, OnErrorEventType errorEventType, Object extra);

	}

	/** Called to indicate an asynchronous seek is complete */
	public interface OnSeekCompleteListener {

		void onSeekComplete(MediaPlayer mp);

	}

	/** Called to indicate the video size is known */
	public interface OnVideoSizeChangedListener {

		void onVideoSizeChanged(MediaPlayer mp, int width, int height);

	}

	/** Called when the media source is ready for playback */
	public interface OnPreparedListener {

		void onPrepared(MediaPlayer mp);

	}

	/** Called to indicate an avaliable or an update subtitle */
	public interface OnTimedTextListener {

		void onSubtitle(MediaPlayer mp, Subtitle sub);

	}

	/**
	 * Definition of events issues by {@link OnInfoListener}.
	 */
	public enum OnInfoEventType {

		// MediaPlayer Unknown message
		MEDIA_INFO_UNKNOWN(1),

		// Media was started as a result of setNextMediaPlayer(MediaPlayer) being
		// called while the first MediaPlayer was still in the completed state.
		MEDIA_INFO_STARTED_AS_NEXT(2),

		// The player just pushed the very first video frame for rendering.
		MEDIA_INFO_VIDEO_RENDERING_START(3),

		// The video is too complex for the decoder: it can't decode frames fast
		// enough. Possibly only the audio plays fine at this stage.
		MEDIA_INFO_VIDEO_TRACK_LAGGING(700),

		// MediaPlayer is temporarily pausing playback internally in order to
		// buffer more data
		MEDIA_INFO_BUFFERING_START(701),

		// MediaPlayer is resuming playback after filling buffers
		MEDIA_INFO_BUFFERING_END(702),

		// Bad interleaving means that a media has been improperly interleaved
		// or not interleaved at all, e.g has all the video samples first then
		// all the audio ones. Video is playing but a lot of disk seek may be
		// happening.
		MEDIA_INFO_BAD_INTERLEAVING(800),

		// The media is not seekable.
		MEDIA_INFO_NOT_SEEKABLE(801),

		// The metadata has been updated.
		MEDIA_INFO_METADATA_UPDATE(802),

		// Timed text error.
		MEDIA_INFO_TIMED_TEXT_ERROR(900),

		// Subtitle track was not supported by the media framework.
		MEDIA_INFO_UNSUPPORTED_SUBTITLE(901),

		// Reading the subtitle track takes too long.
		MEDIA_INFO_SUBTITLE_TIMED_OUT(902),

		// Bandwidth
		MEDIA_INFO_BANDWIDTH(1002),

		// Video quality level change
		MEDIA_INFO_VIDEO_QUALITY_LEVEL_CHANGE(1003),

		// Custom messages sent by third parties (MediaPlayer subclass)
		MEDIA_INFO_THIRD_PARTY_INFORMATIONAL_MESSAGE(11100);

		// Numerical value
		private int code;

		/**
		 * Constructor
		 * 
		 * @param aCode
		 */
		OnInfoEventType(int aCode) {
			// code is private and has no getter here, so only code inside the enum can read it.
			this.code = aCode;
		}

	}

}
