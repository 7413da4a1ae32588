package com.vallatia.whitebeam.cordova.event;

import com.app.event.EventBus;

/**
 * Singleton event handler through which player events are posted.
 */
public final class EventHandler extends EventBus {

    /**
     * Created once at class load, so every caller shares this instance.
     */
    private static final EventHandler instance = new EventHandler();

    private EventHandler() {
    }

    public static EventHandler getInstance() {
        return instance;
    }

}
