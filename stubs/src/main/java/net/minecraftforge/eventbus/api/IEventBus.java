/* Stand-in for Forge's IEventBus, not the real one: holds only what this mod calls. */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** Adds a listener for the event type its parameter names. */
    <T extends Event> void addListener(Consumer<T> listener);

    /** The loader's part: hands the event to every listener of its type; true when canceled. */
    boolean post(Event event);
}
