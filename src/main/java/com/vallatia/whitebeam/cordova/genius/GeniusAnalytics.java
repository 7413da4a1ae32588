/*
 * A Cordova plugin that starts and stops analytics monitoring when JavaScript calls it.
 * startMonitoring creates a background GeniusHandlerThread once and queues two UI-thread tasks:
 * registration with the EventHandler singleton and creation of a main-thread Handler. Then, on the
 * background thread, it reads login settings from args[0], initialises AnalyticsAgent and logs in.
 * stopMonitoring and onDestroy both go through stopReporting, which unregisters from the event
 * bus, cancels the heartbeat and logs the agent out. The eventData map, tagged with a client id in
 * initialize, is the payload of every heartbeat event.
 */
package com.vallatia.whitebeam.cordova.genius;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.vallatia.whitebeam.cordova.event.EventHandler;
import com.vallatia.whitebeam.cordova.event.PlayerEvent;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.qualelor.agent.AnalyticsAgent;
import tv.qualelor.agent.DeviceInfo;
import tv.qualelor.agent.PlayerConstants;

public class GeniusAnalytics extends CordovaPlugin {


    /**
     * Created on the first startMonitoring and kept across stop/start cycles; only onDestroy quits
     * it.
     */
    private GeniusHandlerThread handlerThread;
    EventHandler eventHandler;
    /**
     * Bound to the main thread; heartbeatTask is scheduled and cancelled through it.
     */
    private Handler handler;
    private Activity activity;
    /**
     * Volatile because the JSON error path clears it on the handler thread while execute reads it
     * on another thread.
     */
    private volatile boolean monitoring = false;
    private boolean reporting;
    private boolean pending = false;
    private AnalyticsAgent geniusAgent;
    /**
     * One shared map; every heartbeat PlayerEvent receives this same instance as its parameters.
     */
    private HashMap<String, String> eventData;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.eventData = new HashMap<>();

        // Every event payload carries clientId=GeniusAnalytics, with the key taken from DataType.
        eventData.put(PlayerEvent.DataType.CLIENT_ID.getKey(), "GeniusAnalytics");
        this.activity = cordova.getActivity();
    }

    @Override
    public boolean execute(final String action, final JSONArray args,
                           final CallbackContext callbackContext) throws JSONException {

        if ("startMonitoring".equals(action) ) {
            // If monitoring is already on, the else branch just reports success and repeats no
            // setup.
            if (!this.monitoring) {
                monitoring = true;
                if (handlerThread == null) {
                    handlerThread = new GeniusHandlerThread("test");
                    handlerThread.start();
                    // Must follow start(), because the Handler needs the running thread's looper.
                    // Until it runs, post would dereference a null handler.
                    handlerThread.createHandler();
                }

                // Register Event Handler.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        eventHandler= EventHandler.getInstance();
                        try {
                            eventHandler.register(GeniusAnalytics.this);
                        }
                        catch (IllegalArgumentException re) {
                            // IllegalArgumentException from register is treated as a second
                            // registration and is only logged.
                            Log.e("GeniusAnalytics", "Object already registered");
                        }
                    }
                });

                // create handler
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The no-argument Handler binds to the calling thread's looper, here the
                        // main thread.
                        handler = new Handler();
                    }
                });

                // Initialise the Genius agent and log in with the given configuration.
                handlerThread.post(new Runnable() {
                    public void run() {
                        try {
                            // args[0] must be an object with mirimon_server, gd_operator_code,
                            // user_id and app_id. A missing key throws JSONException, which skips
                            // agent setup and clears monitoring below.
                            JSONObject data = args.getJSONObject(0);

                            String mirimonServer = data.getString("mirimon_server");
                            String operatorCode = data.getString("gd_operator_code");
                            String userId = data.getString("user_id");
                            String appId = data.getString("app_id");

                            // geniusAgent keeps the shared agent so that stopReporting can log it
                            // out.
                            geniusAgent = AnalyticsAgent.getInstance();
                            geniusAgent.init(activity);

                            HashMap<PlayerConstants.ParameterKey, Object> params = new HashMap<PlayerConstants.ParameterKey, Object>();
                            params.put(PlayerConstants.ParameterKey.APP_ID, appId);
                            params.put(PlayerConstants.ParameterKey.APP_VERSION, DeviceInfo.getAppVersion(activity));
                            params.put(PlayerConstants.ParameterKey.GD_OPERATOR_CODE, operatorCode);
                            params.put(PlayerConstants.ParameterKey.MIRIMON_SERVER, mirimonServer);
                            params.put(PlayerConstants.ParameterKey.USER_ID, userId);
                            // The encode flag is passed as the string "true".
                            params.put(PlayerConstants.ParameterKey.ENCODE_USER_ID, "true");
                            String deviceId = AnalyticsAgent.getInstance().getDeviceId();
                            params.put(PlayerConstants.ParameterKey.DEVICE_ID, deviceId);

                            geniusAgent.login(params);
                            // Sent from the handler thread after login, so the JavaScript callback
                            // fires asynchronously.
                            callbackContext.success();

                        } catch (JSONException ex) {
                            geniusAgent = null;
                            // Resetting the flag lets a later startMonitoring repeat the whole
                            // setup.
                            monitoring = false;
                            callbackContext.error(ex.getMessage());
                        }
                    }
                });

            } else {
                callbackContext.success();
            }
        } else if ("stopMonitoring".equals(action)) {
            // Also reports success when monitoring was already off, so stopping twice is harmless.
            if (monitoring) {
                monitoring = false;
                // Posting to the same looper as the start task means a queued login runs before
                // this logout.
                handlerThread.post(new Runnable() {
                    public void run() {
                        stopReporting();
                    }
                });
            }
            callbackContext.success();
        } else {
            return false;
        }
        // Known actions report through callbackContext and return true; unknown ones return false.
        return true;
    }

    @Override
    public void onDestroy() {
        if (monitoring) {
            // Unlike stopMonitoring, this runs stopReporting directly on the calling thread.
            stopReporting();
            monitoring = false;
        }
        if (handlerThread != null) {
            // HandlerThread.quit discards messages still queued, so a pending login or stop task
            // may never run.
            handlerThread.quit();
        }
        super.onDestroy();
    }

    /**
     * Unregistration is queued to the UI thread and may run after this method returns. handler is
     * dereferenced, so the start tasks must already have run.
     */
    private void stopReporting() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (eventHandler != null) {
                        eventHandler.unregister(GeniusAnalytics.this);
                    }
                } catch (IllegalArgumentException re) {
                    Log.e("GeniusAnalytics", "Event handler was already unregistered");
                }
            }
        });
        reporting = false;
        // Without this the self-rescheduling heartbeat would keep posting after monitoring stops.
        handler.removeCallbacks(heartbeatTask);

        if (geniusAgent != null) {
            geniusAgent.logout();
        }
    }

    // Posts a PLAYBACK_SHOULD_BE_SENT event and reschedules itself every 10 seconds.
    private Runnable heartbeatTask = new Runnable() {
        public void run() {
            try {
                PlayerEvent e = new PlayerEvent();
                e.setResult(PlayerEvent.Result.OK);
                e.setType(PlayerEvent.Type.PLAYBACK_SHOULD_BE_SENT);
                e.setParameters(eventData);

               eventHandler.post(e);
            }finally {
                // finally reschedules even when post throws, so only removeCallbacks in
                // stopReporting ends the cycle.
                handler.postDelayed(heartbeatTask,10000);
            }
        }
    };
}
