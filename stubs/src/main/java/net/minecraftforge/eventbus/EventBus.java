/*
 * Stand-in for Forge's event bus implementation, not the real one: keeps listeners added with
 * addListener and hands each posted event to those whose parameter type it fits.
 */
package net.minecraftforge.eventbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

public class EventBus implements IEventBus {
    private final List<Consumer<Object>> listeners = new ArrayList<>();
    /** Event classes each listener's parameter type turned out not to accept. */
    private final Map<Consumer<Object>, Set<Class<?>>> refused = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add((Consumer<Object>) (Consumer<?>) listener);
    }

    @Override
    public boolean post(Event event) {
        List<Consumer<Object>> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Consumer<Object> listener : current) {
            Set<Class<?>> no;
            synchronized (this) {
                no = refused.get(listener);
            }
            if (no != null && no.contains(event.getClass())) continue;
            // The parameter type of a lambda is erased; the cast its bridge method makes on entry,
            // before the body runs, tells which events it takes, as Forge's resolved type would.
            try {
                listener.accept(event);
            } catch (ClassCastException e) {
                if (!atEntry(e)) throw e;
                synchronized (this) {
                    refused.computeIfAbsent(listener, k -> new HashSet<>()).add(event.getClass());
                }
            }
        }
        return event.isCanceled();
    }

    /** The loader's part: how many listeners were added. */
    public synchronized int listenerCount() {
        return listeners.size();
    }

    /** Whether the cast failed in the listener's bridge (hidden frames) rather than in its body. */
    private static boolean atEntry(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        if (trace.length == 0) return true;
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.contains("$$Lambda");
    }
}
