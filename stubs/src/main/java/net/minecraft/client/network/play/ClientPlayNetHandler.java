// Stand-in for Minecraft's net.minecraft.client.network.play.ClientPlayNetHandler (MCP names), not the real class:
// the client's end of the connection; keeps the tab list and hands every packet sent to the sink a launcher wires.
package net.minecraft.client.network.play;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.IPacket;

public class ClientPlayNetHandler {
    private final Map<UUID, NetworkPlayerInfo> players = new LinkedHashMap<>();
    /** Every packet sent, in order. */
    public final List<IPacket> sent = new ArrayList<>();
    private Consumer<IPacket> sink = p -> {};

    public NetworkPlayerInfo addPlayer(GameProfile profile) {
        return players.computeIfAbsent(profile.getId(), id -> new NetworkPlayerInfo(profile));
    }
    public void removePlayer(UUID id) { players.remove(id); }
    public void setSink(Consumer<IPacket> sink) { this.sink = sink; }

    public Collection<NetworkPlayerInfo> func_175106_d() { return players.values(); }  // getPlayerInfoMap
    public NetworkPlayerInfo func_175102_a(UUID id) { return players.get(id); }         // getPlayerInfo

    public void func_147297_a(IPacket packet) {                                         // sendPacket
        sent.add(packet);
        sink.accept(packet);
    }
}
