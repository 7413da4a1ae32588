/*
 * A background looper thread whose Handler must be built with createHandler after start(); post
 * queues runnables onto it.
 */
package com.vallatia.whitebeam.cordova.genius;

import android.os.Handler;
import android.os.HandlerThread;

public class GeniusHandlerThread  extends HandlerThread {
    private Handler handler;

    public GeniusHandlerThread(String name) {
        super(name);
    }

    public final void post(Runnable r) {
        handler.post(r);
    }

    public final void createHandler() {
        this.handler = new Handler(getLooper());
    }

}
