/*
 * Reads the launch extras (a custom URL, a clear-content flag and a cookie) and decides from them
 * whether the DRM agent is needed at all. When it is needed, onCreate initializes the agent
 * through DRMAgentDelegate, onResume fetches it again if it is missing or not initialized, and
 * onDestroy releases it. All three steps use the same isDrmBypassed check, so the release only
 * happens when initialization would have been attempted. Any exception while reading the extras or
 * initializing the agent finishes the activity at once.
 */
package com.vallatia.whitebeam.cordova.obmelia.activities;

import android.app.Activity;
import android.os.Bundle;

import com.obmelia.drmagent.v2.DRMAgent;
import com.vallatia.whitebeam.cordova.obmelia.ContentHandler;
import com.vallatia.whitebeam.cordova.obmelia.DRMAgentDelegate;

import java.net.URI;

/**
 * Activity that controls initialization and lifecycle of the ObmeLia DRM agent.
 */
public class DRMActivity extends Activity {
    public static String TAG = "DRMActivity";
    private DRMAgent drmAgent;

    /**
     * Set once in onCreate from the intent; together with customUrl it decides the bypass for
     * every later lifecycle step.
     */
    private boolean isClearContent;
    private URI customUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // A missing extras bundle or an unparsable URL string throws here, and the catch below
            // finishes the activity.
            customUrl = URI.create(getIntent().getExtras().getString("CUSTOM_URL"));
            isClearContent = getIntent().getExtras().getBoolean("IS_CLEAR_CONTENT", false);

            String cookie = getIntent().getExtras().getString("COOKIE");

            // check for clip as may be 'clear' content
            if (!isDrmBypassed()) {
                // The agent is kept so onResume can check whether it is still initialized.
                drmAgent = DRMAgentDelegate.initialize(DRMActivity.this, cookie);
            }

        } catch (final Exception e1) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isDrmBypassed()) {
            new StringBuilder("onResume ").append(drmAgent);
            // If the agent is null or not initialized, the one held by the delegate is fetched
            // instead.
            if (drmAgent == null || !drmAgent.isInitialized()) {
                drmAgent = DRMAgentDelegate.getAgent();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (!isDrmBypassed()) {
            DRMAgentDelegate.release();
        }
    }

    /** Returns true if DRM SDK should be bypassed. */
    private boolean isDrmBypassed() {
        // Clear content, or an HTTP MP4 URL as judged by ContentHandler, plays without the DRM
        // SDK.
        return isClearContent || ContentHandler.isHttpMp4(customUrl);
    }
}
