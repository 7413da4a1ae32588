package com.app.event;

/**
 * Pairs an event with its source object.
 */
public final class EventPair {
    public final Object source;
    public final Object event;

    /**
     * Both references are stored as given; either may be null.
     */
    public EventPair(Object source, Object event) {
        this.source = source;
        this.event = event;
    }
}
