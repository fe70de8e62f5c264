/* Stand-in for Forge 1.16's FMLServerStoppingEvent, not the real one: holds only what this mod uses. */
package net.minecraftforge.fml.event.server;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.eventbus.api.Event;

public class FMLServerStoppingEvent extends Event {
    private final MinecraftServer server;

    public FMLServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
