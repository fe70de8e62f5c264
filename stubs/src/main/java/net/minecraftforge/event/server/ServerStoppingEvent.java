/* Stand-in for Forge's ServerStoppingEvent, not the real one: holds only what this mod uses. */
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class ServerStoppingEvent extends Event {
    public static final EventBus<ServerStoppingEvent> BUS = EventBus.create(ServerStoppingEvent.class);

    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
