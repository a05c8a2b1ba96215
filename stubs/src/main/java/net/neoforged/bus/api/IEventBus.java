// Stand-in for NeoForge's IEventBus (not served here): listeners by event type; the working bus is net.neoforged.bus.EventBus.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A listener for the event type of its parameter (resolved when events are posted). */
    <T extends Event> void addListener(Consumer<T> listener);

    <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener);

    /** Hands the event to every listener whose event type it is an instance of, in registration order; returns it. */
    <T extends Event> T post(T event);
}
