// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener, not the real class: the client's
// end of the connection (official and SRG names, and the NeoForge channel checks). It keeps the tab list and the
// channels the server announced, and hands every packet or payload sent to the sink a launcher wires to the server.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private final Set<ResourceLocation> channels = new HashSet<>();
    /** Everything sent, in order (packets and payloads). */
    public final List<Object> sent = new ArrayList<>();
    private Consumer<Object> sink = o -> {};

    // ---- launcher side ----
    public PlayerInfo addPlayer(GameProfile profile) {
        return players.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }
    public void removePlayer(UUID id) { players.remove(id); }
    public void addChannel(ResourceLocation id) { channels.add(id); }
    public void setSink(Consumer<Object> sink) { this.sink = sink; }

    // ---- tab list ----
    public Collection<PlayerInfo> getOnlinePlayers() { return players.values(); }
    public Collection<PlayerInfo> m_105142_() { return getOnlinePlayers(); }
    public PlayerInfo getPlayerInfo(UUID id) { return players.get(id); }
    public PlayerInfo m_104949_(UUID id) { return getPlayerInfo(id); }

    // ---- sending ----
    public void send(Packet packet) {
        sent.add(packet);
        sink.accept(packet);
    }
    public void m_104955_(Packet packet) { send(packet); }
    public void send(CustomPacketPayload payload) {
        sent.add(payload);
        sink.accept(payload);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return channels.contains(type.id()); }
    public boolean hasChannel(ResourceLocation id) { return channels.contains(id); }
    public boolean isConnected(ResourceLocation id) { return channels.contains(id); }
}
