/* Stand-in for Forge 1.17's ServerLifecycleHooks, not the real one: reads the one current server. */
package net.minecraftforge.fmllegacy.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    public static MinecraftServer getCurrentServer() {
        return net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
    }
}
