package com.vallatia.osn.go;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.DisplayMetrics;

import org.apache.cordova.CordovaActivity;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity {
	/**
	 * Screens whose diagonal is at or below this many inches count as phones and get the phone
	 * page in portrait.
	 */
	private static float tabletThresholdInches = 6.4f;
	/**
	 * Stays true until the first onPageFinished message, so the argument captured at startup is
	 * sent only once.
	 */
	private boolean awaitingFirstPageFinish = true;
	private String pendingAppArgument = null;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs after super.attachBaseContext so the base context is already set when MultiDex
		// installs.
		MultiDex.install(this);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean amazonTablet;

        // Measure the screen size and calculate the diagonal
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Physical width from pixels over dots per inch, e.g. 1080 px / 420 dpi ≈ 2.57 in.
        float widthInches = dm.widthPixels / dm.xdpi;
        float heightInches = dm.heightPixels / dm.ydpi;
        // Example: 2.57 in by 4.57 in gives about 5.24 in, below the threshold, so the device
        // counts as a phone.
        double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));

		// If this is a "phone" (its diagonal size is under the established threshold), lock it to portrait.
        if (diagonalInches <= tabletThresholdInches) {
			launchUrl = "file:///android_asset/www/phone.html";
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		// Test for Amazon TV
		amazonTablet = "Amazon".equals(Build.MANUFACTURER) && Build.MODEL.startsWith("AFT");

		// Checked after the phone test, so on these devices the television page replaces
		// phone.html.
		if (amazonTablet) {
            launchUrl = "file:///android_asset/www/television.html";
        }

        // Continue starting the app.
        super.loadUrl(launchUrl);
    }

	@Override
	public Object onMessage(String id, Object data) {
		if(id.equals("onPageStarted")) {
			// We are at the beginning of loading the page.
			// Get the intent: If we were called with an open-url via intent, the data may exist.
			Intent intent = getIntent();
			if (intent.getDataString() != null && !intent.getDataString().isEmpty()) {
				Uri data_uri = Uri.parse(intent.getDataString());
				// Only stored here, because the page is still loading; it is sent on the first
				// onPageFinished. This is null if the URI has no app-argument.
				pendingAppArgument = data_uri.getQueryParameter("app-argument");
			}
		}
		else if(id.equals("onPageFinished")) {
			if (awaitingFirstPageFinish) {
				awaitingFirstPageFinish = false;

				//Have some pending parameter to send to the webview?
				if (pendingAppArgument != null) {
					// JSONObject.quote turns the value into a quoted, escaped JavaScript string,
					// so quotes in the argument cannot break the call.
					appView.sendJavascript("handleOpenURL(" + JSONObject.quote(pendingAppArgument) + ");");
				}
			}
		}
		// Every message is still passed on to Cordova, whether or not it was handled here.
		return super.onMessage(id, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// An intent that arrives while the app is running finds the page already loaded, so the
		// argument is sent at once.
		if (intent.getDataString() != null && !intent.getDataString().isEmpty()) {
			Uri data_uri = Uri.parse(intent.getDataString());

			pendingAppArgument = data_uri.getQueryParameter("app-argument");
			if (pendingAppArgument != null) {
				// Send the open-url compatible call to the webview with the query parameters
				super.appView.sendJavascript("handleOpenURL(" + JSONObject.quote(pendingAppArgument) + ");");
			}
		}
	}
}
