/*
 * Forge entry point, constructed by the mod loader with its loading context. It routes ModLog
 * output to an SLF4J logger and starts ServerSide with the config folder and a sender that targets
 * one player. A single listener on one optional channel splits incoming bytes by direction:
 * packets with a sending player go to ServerSide, and the rest reaching a client go to
 * ForgeClient. Command registration, server ticks, logouts and server stopping all feed
 * ServerSide. Client wiring is added only when the distribution is the client.
 */
package com.peltatix.playerstatuses.b.forge_26.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_26.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_26.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_26.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerStatusesForge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    /**
     * Both directions share the id from StatusPayload.TYPE. optional() marks the channel as not
     * required on the other end, so a connection where one side lacks the mod is not refused.
     */
    private static final EventNetworkChannel CHANNEL = ChannelBuilder.named(StatusPayload.TYPE.id())
            .optional()
            .eventNetworkChannel();

    public PlayerStatusesForge(FMLJavaModLoadingContext context) {
        // Any level other than INFO or WARN is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });

        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Each outgoing array is wrapped in a buffer and addressed to exactly one player;
        // ServerSide decides who gets which packet.
        ServerSide.useSender((player, data) ->
                CHANNEL.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                        PacketDistributor.PLAYER.with(player)));

        // Incoming packets: from a player go to ServerSide, from the server go to ForgeClient.
        CHANNEL.addListener(e -> {
            FriendlyByteBuf payload = e.getPayload();
            if (payload == null) {
                return;
            }
            // getBytes at readerIndex copies the readable bytes without moving the reader index.
            // The queued work then holds its own array, independent of whatever later happens to
            // the buffer.
            byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            CustomPayloadEvent.Context ctx = e.getSource();
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (ctx.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            // The packet is marked handled in every case, including packets that matched neither
            // branch.
            ctx.setPacketHandled(true);
        });

        RegisterCommandsEvent.BUS.addListener(e -> StatusCommand.register(e.getDispatcher()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> {
            // The tick is skipped whenever no current server is reported.
            if (ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            // Only ServerPlayer entities are passed on. ServerSide.left queues the broadcast that
            // clears their state on other clients.
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        ServerStoppingEvent.BUS.addListener(e -> ServerSide.stop());

        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(context, FMLPaths.CONFIGDIR.get(), CHANNEL);
        }
    }
}
