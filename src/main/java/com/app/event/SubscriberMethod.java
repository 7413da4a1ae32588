/*
 * Wraps one reflective subscriber method bound to a target object and invokes it with an event.
 * The method's own exception is rethrown as the cause of a RuntimeException, and an access failure
 * is treated as impossible once setAccessible has run.
 */
package com.app.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A listener's method that takes one event type; equal when it is the same method of the same
 * object.
 */
final class SubscriberMethod {
    final Object target;
    private final Method method;

    SubscriberMethod(Object target, Method method) {
        this.target = target;
        this.method = method;
        method.setAccessible(true);
    }

    void handle(Object event) {
        try {
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Could not dispatch event " + event + " to " + method, e.getCause());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality is target identity plus method, matching the identity hash below, so a set
        // never holds the same method of the same object twice.
        return o instanceof SubscriberMethod && ((SubscriberMethod) o).target == target
                && ((SubscriberMethod) o).method.equals(method);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(target) + method.hashCode();
    }
}
