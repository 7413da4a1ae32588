/*
 * Checks the event bus singleton: a registered object's annotated methods receive posted events,
 * an event with no subscriber reaches the EventPair handler, and a second register or unregister
 * throws.
 */
package com.app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.vallatia.whitebeam.cordova.event.PlayerEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EventBusTest {
	private final List<Object> got = new ArrayList<>();

	@HandlerScanner.Subscribe
	void onPlayerEvent(PlayerEvent event) {
		got.add(event);
	}

	@HandlerScanner.Subscribe
	void onUnhandled(EventPair pair) {
		got.add(pair.event);
	}

	@Test
	public void postReachesSubscribersAndRegisteringOrUnregisteringTwiceThrows() {
		EventBus bus = com.vallatia.whitebeam.cordova.event.EventHandler.getInstance();
		bus.register(this);
		assertThrows(IllegalArgumentException.class, () -> bus.register(this));
		PlayerEvent event = new PlayerEvent();
		bus.post(event);
		bus.post("no subscriber");
		assertEquals(List.of(event, "no subscriber"), got);

		bus.unregister(this);
		assertThrows(IllegalArgumentException.class, () -> bus.unregister(this));
		bus.post(event);
		// Still two, not three: after unregistering, posting the event again reaches no handler.
		assertEquals(2, got.size());
	}
}
