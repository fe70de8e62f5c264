/* Stand-in for NeoForge's ClientTickEvent (1.20.5+), not the real one: holds only what this mod
 * calls. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
