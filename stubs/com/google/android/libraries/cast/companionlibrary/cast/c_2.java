package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.f;
import com.google.android.libraries.cast.companionlibrary.cast.a.d;

/**
 * Stand-in for the cast companion library's VideoCastManager (not served; the app names it c_2).
 * The app only reaches it in a branch it never takes (ChromeCastManager's drmEnabled is always
 * true): a(context, appId) makes the manager for a receiver app, A() returns it, a(button) sets the
 * button's route selector; with no remote media player behind it, a(consumer) and
 * a(context, media, position) have nothing to report or load.
 */
public class c_2 {
	private static c_2 instance;
	private final MediaRouteSelector selector;

	private c_2(String applicationId) {
		selector = new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.a(applicationId)).build();
	}

	public static c_2 a(Context context, String applicationId) {
		instance = new c_2(applicationId);
		return instance;
	}

	public static c_2 A() {
		return instance;
	}

	/** Enables the manager's features: none here. */
	public void n() {
	}

	public void a(MediaRouteButton button) {
		button.setRouteSelector(selector);
	}

	public void a(d consumer) {
	}

	public void a(Context context, f media, int position) {
	}
}
