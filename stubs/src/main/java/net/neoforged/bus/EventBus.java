/* Stand-in for the NeoForge event bus's EventBus, not the real one: keeps listeners and fires
 * posted events to those whose event type fits, in the order they were added. */
package net.neoforged.bus;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

public class EventBus implements IEventBus {
    private static final Pattern CAST_TARGET = Pattern.compile("cannot be cast to class ([\\w.$]+)");

    private final List<Class<?>> types = new ArrayList<>();
    private final List<Consumer<Object>> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        types.add(eventType(listener));
        listeners.add((Consumer<Object>) (Consumer<?>) listener);
    }

    @Override
    public <T extends Event> T post(T event) {
        List<Class<?>> typesNow;
        List<Consumer<Object>> listenersNow;
        synchronized (this) {
            typesNow = new ArrayList<>(types);
            listenersNow = new ArrayList<>(listeners);
        }
        for (int i = 0; i < listenersNow.size(); i++) {
            if (typesNow.get(i).isInstance(event)) {
                listenersNow.get(i).accept(event);
            }
        }
        return event;
    }

    /** The event types of the listeners, in the order they were added (what a launcher prints). */
    public synchronized List<Class<?>> listenerTypes() {
        return new ArrayList<>(types);
    }

    /**
     * The event type a listener's lambda names. The real bus reads it from the lambda's generic
     * signature; here the listener is handed a plain Object, which its own cast rejects, before its
     * body runs, naming the type it expects.
     */
    @SuppressWarnings("unchecked")
    static Class<?> eventType(Consumer<?> listener) {
        try {
            ((Consumer<Object>) listener).accept(new Object());
        } catch (ClassCastException e) {
            Matcher m = CAST_TARGET.matcher(String.valueOf(e.getMessage()));
            if (m.find()) {
                try {
                    return Class.forName(m.group(1), false, listener.getClass().getClassLoader());
                } catch (ClassNotFoundException notFound) {
                    throw new IllegalArgumentException("event type of " + listener + " not found", notFound);
                }
            }
        }
        throw new IllegalArgumentException("cannot tell the event type of " + listener);
    }
}
