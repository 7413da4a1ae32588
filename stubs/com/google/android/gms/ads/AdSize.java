/*
 * Stand-in for the ads SDK's ad size (com.google.android.gms.ads.AdSize), which is not served under
 * the names the app calls: only the sizes and the member WBGoogleAdMob uses. Sizes in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
	/** BANNER */
	public static final AdSize a = new AdSize(320, 50);
	/** IAB_BANNER */
	public static final AdSize b = new AdSize(468, 60);
	/** IAB_LEADERBOARD */
	public static final AdSize d = new AdSize(728, 90);
	/** IAB_MRECT */
	public static final AdSize e = new AdSize(300, 250);
	/** SMART_BANNER: the screen's full width (-1), a height that suits the screen's height (-2). */
	public static final AdSize g = new AdSize(-1, -2);

	final int width, height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The width in dp (-1: the full width). */
	public int b() {
		return width;
	}
}
