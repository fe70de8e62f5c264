/* Stand-in for NeoForge's ServerLifecycleHooks, not the real one: holds only what this mod calls. */
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** The game's part: a server is starting (or, given null, has stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
