/*
 * Passes ad events from the ads library on to the WBGoogleAdMob plugin. The override a() hands off
 * to the plugin's onAdLoaded placement work, and each other override fires a named document event
 * in the plugin's web view.
 */
package com.vallatia.whitebeam.cordova;

import com.google.android.gms.ads.AdListener;

/**
 * Listener for receiving notifications from the Google Advertising service
 */
public class WBGoogleAdMobListener extends AdListener {

    private WBGoogleAdMob plugin;

    public WBGoogleAdMobListener(WBGoogleAdMob plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void a() { this.plugin.onAdLoaded(); }

    @Override
    public final void onAdFailedToLoad(int error) {
        String errorString = "Unknown";

        // Codes 0 to 3 get a readable name; any other code keeps "Unknown", and the name is sent
        // as the error field of onFailedToReceiveAd.
        switch (error) {
            case 0x00: errorString = "Internal error"; break;
            case 0x01: errorString = "Invalid request"; break;
            case 0x02: errorString = "Network Error"; break;
            case 0x03: errorString = "No fill"; break;
        }

        this.plugin.webView.sendJavascript("cordova.fireDocumentEvent('onFailedToReceiveAd', {'error': '"+errorString+"'});");
	}

    @Override
	public final void b() { this.plugin.webView.sendJavascript("cordova.fireDocumentEvent('onPresentScreen');"); }

    @Override
	public final void c() { this.plugin.webView.sendJavascript("cordova.fireDocumentEvent('onDismissScreen');"); }

    @Override
	public final void d() { this.plugin.webView.sendJavascript("cordova.fireDocumentEvent('onLeaveApplication');"); }
}
