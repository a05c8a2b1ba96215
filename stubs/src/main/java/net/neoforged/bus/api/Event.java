// Stand-in for NeoForge's Event (not served here): the base of everything posted on an event bus.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled; // set through ICancellableEvent
}
