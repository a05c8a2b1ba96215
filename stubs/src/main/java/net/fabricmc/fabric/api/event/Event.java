// Stand-in for Fabric's Event (not served here): listeners registered in order; the invoker calls them all.
package net.fabricmc.fabric.api.event;

public abstract class Event<T> {
    protected volatile T invoker;

    /** The callback that calls every registered listener (built by the event's invoker factory). */
    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
