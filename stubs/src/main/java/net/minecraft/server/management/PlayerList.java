// Stand-in for Minecraft's PlayerList under MCP names, not the real one: the players online.
package net.minecraft.server.management;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayerEntity> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayerEntity> func_181057_v() { return players; }

    public ServerPlayerEntity func_177451_a(java.util.UUID id) {
        for (ServerPlayerEntity p : players) if (p.func_110124_au().equals(id)) return p;
        return null;
    }

    public int func_72394_k() { return players.size(); }

    /**
     * The real class has no such method; players join through its login handling instead.
     */
    public void add(ServerPlayerEntity player) { players.add(player); }
}
