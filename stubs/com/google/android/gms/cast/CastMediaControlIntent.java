package com.google.android.gms.cast;

/**
 * Stand-in for Google Cast's CastMediaControlIntent (not served): a(appId) is the media route
 * category of cast devices that run the receiver app appId.
 */
public final class CastMediaControlIntent {
	public static String a(String applicationId) {
		return CastDevice.CATEGORY_CAST + "/" + applicationId;
	}
}
