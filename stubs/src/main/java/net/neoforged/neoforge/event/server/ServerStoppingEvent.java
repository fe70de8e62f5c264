/* Stand-in for NeoForge's ServerStoppingEvent, not the real one: holds only what this mod calls. */
package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

public class ServerStoppingEvent extends Event {
}
