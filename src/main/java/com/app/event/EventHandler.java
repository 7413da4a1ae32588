package com.app.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A listener's method that produces the current event of its return type for new subscribers.
 */
final class EventHandler {
    final Object target;
    private final Method method;

    EventHandler(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
    }

    Object produce() {
        try {
            return method.invoke(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Producer " + method + " threw", e.getCause());
        }
    }
}
