/*
 * Reflects over the methods declared directly on a listener's class, leaving out inherited ones.
 * Those carrying the two runtime annotations become producer and subscriber wrappers keyed by
 * event type, for the bus to merge into its registry.
 */
package com.app.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Finds a listener's methods marked {@link Subscribe} (one parameter: the event type) and
 * {@link Produce} (no parameter; the return type is the event type).
 */
final class HandlerScanner {

    /**
     * RUNTIME retention is what lets isAnnotationPresent see the mark at scan time. The
     * annotations have no public modifier, so only this package can apply them.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Produce {
    }

    private HandlerScanner() {
    }

    static Map<Class<?>, EventHandler> findEventHandlers(Object listener) {
        Map<Class<?>, EventHandler> found = new HashMap<>();
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(Produce.class)) {
                // A producer is rejected if it takes parameters, returns void, or shares its
                // return type with a producer already found. The first bad method aborts the whole
                // scan with IllegalArgumentException.
                if (m.getParameterTypes().length != 0 || m.getReturnType() == void.class
                        || found.containsKey(m.getReturnType())) {
                    throw new IllegalArgumentException("Bad producer method " + m);
                }
                found.put(m.getReturnType(), new EventHandler(listener, m));
            }
        }
        return found;
    }

    static Map<Class<?>, Set<SubscriberMethod>> findSubscriberMethods(Object listener) {
        Map<Class<?>, Set<SubscriberMethod>> found = new HashMap<>();
        for (Method m : listener.getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(Subscribe.class)) {
                if (m.getParameterTypes().length != 1) {
                    throw new IllegalArgumentException("Subscriber method must take one event: " + m);
                }
                Class<?> type = m.getParameterTypes()[0];
                // Several subscriber methods with the same parameter type collect in one
                // insertion-ordered set under that type.
                if (!found.containsKey(type)) {
                    found.put(type, new LinkedHashSet<SubscriberMethod>());
                }
                found.get(type).add(new SubscriberMethod(listener, m));
            }
        }
        return found;
    }
}
