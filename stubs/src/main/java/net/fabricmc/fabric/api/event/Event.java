/*
 * Stand-in for Fabric API's Event, not the real one: holds only what this mod calls. It keeps its
 * listeners in order; invoker() hands back one listener that calls each of them, as the game does.
 */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /** The invoker factory receives the live listener list and returns one listener over it. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(Collections.unmodifiableList(listeners));
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The game's part: one listener that calls every registered one. */
    public T invoker() {
        return invoker;
    }

    /** The listeners registered so far, for a launcher to report. */
    public List<T> listeners() {
        return Collections.unmodifiableList(listeners);
    }
}
