// Stand-in for NeoForge's EventBus (not served here): a working event bus. Listeners added with a class get the events
// of that class; for a lambda listener the event type is found on the first events posted: a lambda whose parameter
// type does not match fails its cast on entry (the ClassCastException has no frame of the listener's own code), so
// that event class is not its type.
package net.neoforged.bus;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private static final class Listener {
        final Class<?> type; // null: resolved per event class
        final Consumer<Object> consumer;
        final Map<Class<?>, Boolean> accepts = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        Listener(Class<?> type, Consumer<?> consumer) {
            this.type = type;
            this.consumer = (Consumer<Object>) consumer;
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, listener));
    }

    @Override
    public <T extends Event> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, listener));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : listeners) {
            if (listener.type != null) {
                if (listener.type.isInstance(event)) listener.consumer.accept(event);
                continue;
            }
            Boolean known = listener.accepts.get(event.getClass());
            if (known == Boolean.FALSE) continue;
            if (known == Boolean.TRUE) {
                listener.consumer.accept(event);
                continue;
            }
            try {
                listener.consumer.accept(event);
                listener.accepts.put(event.getClass(), true);
            } catch (ClassCastException e) {
                if (!castOnEntry(e, listener.consumer)) throw e;
                listener.accepts.put(event.getClass(), false);
            }
        }
        return event;
    }

    /** True if the exception comes from the listener's parameter cast, not from its body. */
    private static boolean castOnEntry(ClassCastException e, Object consumer) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return false;
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.startsWith(consumer.getClass().getName().split("/")[0]) && trace[0].getMethodName().equals("accept");
    }
}
