/* Stand-in for NeoForge's PacketDistributor, not the real one: holds only what this mod calls (1.20.4
 * targets, 1.20.5+ senders); it sends a custom payload packet on the game's connection. */
package net.neoforged.neoforge.network;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Sends custom payloads by wrapping each in a serverbound or clientbound custom payload packet on
 * the game's connection, either through a target's PacketTarget or the static sendTo methods;
 * unlike NeoForge's, this stub offers only the SERVER and PLAYER targets.
 */
public final class PacketDistributor<T> {
    public static final PacketDistributor<Void> SERVER =
            new PacketDistributor<>(nothing -> PacketDistributor::toServer);
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>(player -> payload -> toPlayer(player, payload));

    private final Function<T, Consumer<CustomPacketPayload>> sender;

    private PacketDistributor(Function<T, Consumer<CustomPacketPayload>> sender) {
        this.sender = sender;
    }

    public PacketTarget noArg() {
        return new PacketTarget(sender.apply(null));
    }

    public PacketTarget with(T target) {
        return new PacketTarget(sender.apply(target));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toServer(payload);
        for (CustomPacketPayload next : payloads) {
            toServer(next);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toPlayer(player, payload);
        for (CustomPacketPayload next : payloads) {
            toPlayer(player, next);
        }
    }

    private static void toServer(CustomPacketPayload payload) {
        Minecraft.getInstance().getConnection().send(new ServerboundCustomPayloadPacket(payload));
    }

    private static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    public static final class PacketTarget {
        private final Consumer<CustomPacketPayload> sender;

        private PacketTarget(Consumer<CustomPacketPayload> sender) {
            this.sender = sender;
        }

        public void send(CustomPacketPayload... payloads) {
            for (CustomPacketPayload payload : payloads) {
                sender.accept(payload);
            }
        }
    }
}
