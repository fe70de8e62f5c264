/* Stand-in for NeoForge's TickEvent (1.20.2-1.20.4), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public abstract class TickEvent extends Event {
    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START,
        END
    }

    public static class ServerTickEvent extends TickEvent {
        public ServerTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
