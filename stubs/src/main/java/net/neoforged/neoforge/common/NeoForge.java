/* Stand-in for NeoForge's NeoForge class, not the real one: holds only what this mod calls. */
package net.neoforged.neoforge.common;

import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus. */
    public static final IEventBus EVENT_BUS = new EventBus();

    private NeoForge() {
    }
}
