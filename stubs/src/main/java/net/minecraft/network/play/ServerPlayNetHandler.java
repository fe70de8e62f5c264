// Stand-in for Minecraft's ServerPlayNetHandler under MCP names (1.16.5), not the real one: a
// player's server-side connection keeping the packets sent to it.
package net.minecraft.network.play;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.IPacket;
import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class ServerPlayNetHandler {
    private final MinecraftServer server;
    public final ServerPlayerEntity field_147369_b;
    private final List<IPacket> sent = new ArrayList<>();
    private Consumer<IPacket> wire;

    public ServerPlayNetHandler(MinecraftServer server, ServerPlayerEntity player) {
        this.server = server;
        this.field_147369_b = player;
    }

    public void func_147359_a(IPacket packet) {
        sent.add(packet);
        if (wire != null) wire.accept(packet);
    }

    public List<IPacket> sent() { return sent; }
}
