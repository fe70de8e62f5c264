// Stand-in for Minecraft's ServerGamePacketListenerImpl, not the real one: a player's server-side
// connection that keeps the packets sent to it so the stand-in game can deliver or show them.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.function.Consumer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    public final ServerPlayer player;
    private final List<Packet> sent = new ArrayList<>();
    private Consumer<Packet> wire;
    private final Set<ResourceLocation> channels = new HashSet<>();

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player;
    }

    public void send(Packet packet) {
        sent.add(packet);
        if (wire != null) wire.accept(packet);
    }
    public void m_9829_(Packet packet) { send(packet); }
    public void m_141995_(Packet packet) { send(packet); }

    /** Channels the client said it can receive. */
    public Set<ResourceLocation> channels() { return channels; }

    public boolean hasChannel(ResourceLocation id) { return channels.contains(id); }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return hasChannel(type.id()); }

    public boolean isConnected(ResourceLocation id) { return hasChannel(id); }

    /** Packets sent to this player so far. */
    public List<Packet> sent() { return sent; }

    /** Where sent packets go on (the stand-in game's wire to the client); may be null. */
    public void setWire(Consumer<Packet> wire) { this.wire = wire; }
}
