/*
 * Stand-in for the ads SDK's ad listener (com.google.android.gms.ads.AdListener), which is not
 * served under the names the app overrides: a() loaded, b() opened (the ad's page covers the app),
 * c() closed (back to the app), d() left the app (the advertiser's site), onAdFailedToLoad(code)
 * with 0 internal error, 1 invalid request, 2 network error, 3 no fill.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void a() {
	}

	public void b() {
	}

	public void c() {
	}

	public void d() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
