package com.google.android.libraries.cast.companionlibrary.cast.a;

/**
 * Stand-in for the cast companion library's VideoCastConsumerImpl (not served; the app names it
 * a.d): a listener of the video cast manager whose methods do nothing until overridden.
 * a(present): cast devices appeared or went; d(): a device was selected; e(): the app connected.
 */
public class d {
	public void a(boolean castPresent) {
	}

	public void d() {
	}

	public void e() {
	}
}
