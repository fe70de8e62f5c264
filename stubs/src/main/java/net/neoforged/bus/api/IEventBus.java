/* Stand-in for NeoForge's IEventBus, not the real one: holds only what this mod calls. */
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Keeps the listener; it receives every posted event of the type its lambda names. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Fires the event to every listener of its type, in the order they were added. */
    <T extends Event> T post(T event);
}
