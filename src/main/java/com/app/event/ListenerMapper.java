package com.app.event;

import java.util.Map;
import java.util.Set;

/**
 * Looks up the event handlers and subscriber methods of a listener.
 */
interface ListenerMapper {
    /**
     * Stateless default that passes both lookups straight to HandlerScanner; nothing here caches
     * results, so each call reaches the scanner again.
     */
    ListenerMapper DEFAULT = new ListenerMapper() {

        @Override
        public final Map<Class<?>, EventHandler> getEventHandlers(Object listener) {
            return HandlerScanner.findEventHandlers(listener);
        }

        @Override
        public final Map<Class<?>, Set<SubscriberMethod>> getSubscriberMethods(Object listener) {
            return HandlerScanner.findSubscriberMethods(listener);
        }
    };

    /**
     * Map of event handlers for {@code object}, keyed by event type.
     */
    Map<Class<?>, EventHandler> getEventHandlers(Object object);

    /**
     * Map of subscriber methods for {@code object}, keyed by event type.
     */
    Map<Class<?>, Set<SubscriberMethod>> getSubscriberMethods(Object object);
}
