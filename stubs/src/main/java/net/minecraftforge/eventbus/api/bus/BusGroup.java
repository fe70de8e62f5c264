/* Stand-in for Forge's BusGroup (EventBus 7), not the real one: holds only what this mod calls. */
package net.minecraftforge.eventbus.api.bus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class BusGroup {
    public static final BusGroup DEFAULT = new BusGroup("default");

    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    private BusGroup(String name) {
        this.name = name;
    }

    public static BusGroup create(String name) {
        return new BusGroup(name);
    }

    public String name() {
        return name;
    }

    @SuppressWarnings("unchecked")
    <T> EventBus<T> bus(Class<T> type, Supplier<EventBus<T>> created) {
        return (EventBus<T>) buses.computeIfAbsent(type, k -> created.get());
    }
}
