/*
 * Holds its own class name and an empty PlaybackCallback interface.
 */
package com.vallatia.whitebeam.cordova.event;

public class WhiteBeamEventHelper {

	private final static String className = WhiteBeamEventHelper.class.getName();
	
    public interface PlaybackCallback {

    }
}
