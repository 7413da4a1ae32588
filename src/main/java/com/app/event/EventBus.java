/*
 * Routes posted events to subscriber methods of registered listener objects, and every public
 * method holds the bus's lock. register merges the mapper's producers and subscribers into
 * per-type maps, then replays producer values to the new pairings. post gathers subscribers of the
 * event's class, superclasses and interfaces. unregister removes every producer and subscriber
 * whose target is the object.
 */
package com.app.event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Event bus. register finds a listener's subscriber methods and producers through ListenerMapper;
 * post hands an event to every subscriber of its type (or of a supertype); an event nobody takes
 * is posted again inside an EventPair. Registering or unregistering an object twice throws
 * IllegalArgumentException.
 */
public class EventBus {
    private final ListenerMapper mapper = ListenerMapper.DEFAULT;
    /**
     * Membership is by identity, so two distinct objects that are equal() can both be registered.
     */
    private final Set<Object> registered = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Map<Class<?>, Set<SubscriberMethod>> subscribers = new HashMap<>();
    private final Map<Class<?>, EventHandler> producers = new HashMap<>();

    public synchronized void register(Object listener) {
        if (registered.contains(listener)) {
            throw new IllegalArgumentException("Object already registered: " + listener);
        }
        // All producer conflicts are checked before anything is stored, so a rejected listener
        // leaves the bus unchanged.
        Map<Class<?>, EventHandler> newProducers = mapper.getEventHandlers(listener);
        for (Class<?> type : newProducers.keySet()) {
            if (producers.containsKey(type)) {
                throw new IllegalArgumentException("Producer for " + type + " already registered");
            }
        }
        registered.add(listener);
        producers.putAll(newProducers);
        Map<Class<?>, Set<SubscriberMethod>> newSubscribers = mapper.getSubscriberMethods(listener);
        for (Map.Entry<Class<?>, Set<SubscriberMethod>> e : newSubscribers.entrySet()) {
            if (!subscribers.containsKey(e.getKey())) {
                subscribers.put(e.getKey(), new LinkedHashSet<SubscriberMethod>());
            }
            subscribers.get(e.getKey()).addAll(e.getValue());
            EventHandler producer = producers.get(e.getKey());
            // A producer from an earlier listener feeds only these new methods. The listener's own
            // producers are skipped here because the loop below already delivers them to every
            // subscriber of their type, the new ones included.
            if (producer != null && !newProducers.containsKey(e.getKey())) {
                deliver(producer.produce(), e.getValue());
            }
        }
        for (Map.Entry<Class<?>, EventHandler> e : newProducers.entrySet()) {
            deliver(e.getValue().produce(), subscribers.get(e.getKey()));
        }
    }

    public synchronized void unregister(Object listener) {
        if (!registered.remove(listener)) {
            throw new IllegalArgumentException("Object was not registered: " + listener);
        }
        // Removing through the values view deletes whole map entries, but emptied subscriber sets
        // stay in the map, and post then finds no targets in them.
        producers.values().removeIf(p -> p.target == listener);
        for (Set<SubscriberMethod> set : subscribers.values()) {
            set.removeIf(s -> s.target == listener);
        }
    }

    public synchronized void post(Object event) {
        List<SubscriberMethod> targets = new ArrayList<>();
        Set<Class<?>> types = new LinkedHashSet<>();
        // Example: for class B extends A implements I, types becomes B, I, I's superinterfaces, A,
        // Object, so an Object subscriber receives every event. The event must not be null.
        for (Class<?> c = event.getClass(); c != null; c = c.getSuperclass()) {
            types.add(c);
            addInterfaces(types, c);
        }
        for (Class<?> type : types) {
            if (subscribers.containsKey(type)) {
                targets.addAll(subscribers.get(type));
            }
        }
        if (!targets.isEmpty()) {
            deliver(event, targets);
        } else if (!(event instanceof EventPair)) {
            post(new EventPair(this, event));
        }
    }

    private static void addInterfaces(Set<Class<?>> types, Class<?> c) {
        for (Class<?> i : c.getInterfaces()) {
            if (types.add(i)) {
                addInterfaces(types, i);
            }
        }
    }

    private static void deliver(Object event, Collection<SubscriberMethod> targets) {
        if (event != null && targets != null) {
            // A null produced value, or a type with no subscriber set, delivers nothing. Iterating
            // a copy lets a handler register or unregister on the same thread without disturbing
            // the loop.
            for (SubscriberMethod s : new ArrayList<SubscriberMethod>(targets)) {
                s.handle(event);
            }
        }
    }
}
