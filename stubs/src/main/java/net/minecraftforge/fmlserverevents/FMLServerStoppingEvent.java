/* Stand-in for Forge 1.17's FMLServerStoppingEvent, not the real one: holds only what this mod uses. */
package net.minecraftforge.fmlserverevents;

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
