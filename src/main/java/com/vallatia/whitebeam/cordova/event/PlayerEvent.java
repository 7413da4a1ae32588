/*
 * Carries one player event: its Type, an OK or ERROR Result, an error code and a data map, each
 * set through its own setter. DataType gives the string key each data field uses in that map. For
 * example, DataType.CLIENT_ID.getKey() returns "clientId".
 */
package com.vallatia.whitebeam.cordova.event;

import java.util.HashMap;

/**
 * Player event and data provided through an Event object.
 */
public class PlayerEvent {

	private Type eventType;
	private Result result;
	/**
	 * Stores the caller's map itself, not a copy, so later changes to that map show up in this
	 * event.
	 */
	private HashMap<String, String> data;
	private String errorCode;

	public final void setErrorCode(String code) {
		this.errorCode = code;
	}

	public final void setResult(Result result) {
		this.result = result;
	}

	public final void setType(Type type) {
		this.eventType = type;
	}

	public final void setParameters(HashMap<String, String> data) {
		this.data = data;
	}

	/**
	 * OK is the result GeniusAnalytics sets on its heartbeat events.
	 */
	public enum Result {
		OK, ERROR
	}

	/**
	 * Type of player event.
	 *
	 */
	public enum Type {
		HEARTBEAT, LOAD, VIDEO_REQUESTED, PLAY, PLAYBACK, PLAYBACK_SET_UP, PLAYBACK_SHOULD_BE_SENT, MAIN_ASSET_PLAY_START, MAIN_ASSET_PLAY_END, ADVERTS_START, ADVERTS_END, ADVERTS_BLOCK_START, ADVERTS_BLOCK_END, PLAYBACK_ERROR, USER_PAUSE, USER_PLAY, USER_SCRUB, SUBTITLES_TOGGLED, AUTO_BITRATE_CHANGE, OUTPUT_CHROMECAST, LANGUAGE_CHANGE, AUDIO_VOLUME_CHANGE
	}

    /**
     * Keys of the data sent with a player event.
     *
     */
    public enum DataType {
        ASSET_IDENTIFIER ("assetIdentifier"),
        ASSET_NAME ("assetName"),
        VIDEO_DURATION ("videoDuration"),
        PLAYBACK_TIME ("playbackTime"),
        VIDEO_WIDTH ("videoWidth"),
        VIDEO_HEIGHT ("videoHeight"),
        LANGUAGE ("language"),
        OBSERVED_BITRATE ("observedBitrate"),
        VIDEO_STARTUP_JOIN_TIME ("videoStartupJoinTime"),
        VIDEO_STARTUP_JOIN_TIME_MAIN_CONTENT ("videoStartupJoinTime"),
        FULL_SCREEN_MODE ("fullScreenMode"),
        AUDIO_VOLUME ("audioVolume"),
        LOAD_TIME ("loadTime"),
        PLAYBACK_WINDOW ("playbackWindow"),
        BUFFERING_TIME ("bufferinTime"),
        BUFFERING_EVENTS ("bufferingEvents"),
        ADV ("adv"),
        VIDEO_URL ("videoUrl"),
        SEEK_FROM ("seekFrom"),
        SEEK_TO ("seekTo"),
        VIDEO_SHOWN_TECH ("videoShownTech"),
        CLIENT_ID ("clientId");

        private final String value;
        /**
         * The constructor argument becomes the map key that getKey returns.
         */
        private DataType(String id) {
                this.value = id; 
        } 

        public final String getKey() { 
                return value; 
        } 
    }
}
