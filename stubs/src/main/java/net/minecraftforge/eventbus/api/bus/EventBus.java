/* Stand-in for Forge's per-event bus (EventBus 7), not the real one: holds only what this mod calls. */
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus<T> {
    private final Class<T> type;
    private final List<Consumer<T>> listeners = new CopyOnWriteArrayList<>();

    private EventBus(Class<T> type) {
        this.type = type;
    }

    /** The bus of this event type in the default group. */
    public static <T> EventBus<T> create(Class<T> type) {
        return create(BusGroup.DEFAULT, type);
    }

    public static <T> EventBus<T> create(BusGroup group, Class<T> type) {
        return group.bus(type, () -> new EventBus<>(type));
    }

    public void addListener(Consumer<T> listener) {
        listeners.add(listener);
    }

    /** The loader's part: hands the event to every listener. */
    public void post(T event) {
        for (Consumer<T> listener : listeners) listener.accept(event);
    }

    /** The loader's part: how many listeners were added. */
    public int listenerCount() {
        return listeners.size();
    }

    public Class<T> type() {
        return type;
    }
}
