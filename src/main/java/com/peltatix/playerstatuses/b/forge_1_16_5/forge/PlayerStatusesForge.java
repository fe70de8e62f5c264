/*
 * Forge entry point. Its constructor routes ModLog to log4j, starts the server core, and sets up
 * one event channel whose raw byte payloads go to ServerSide or ForgeClient. It also hooks
 * commands, server ticks, logouts and server stop into ServerSide, and calls ForgeClient.init on
 * the physical client only. A message counts as client-to-server exactly when its context has a
 * sender player.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_16_5.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_16_5.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fml.network.NetworkDirection;
import net.minecraftforge.fml.network.NetworkEvent;
import net.minecraftforge.fml.network.NetworkRegistry;
import net.minecraftforge.fml.network.PacketDistributor;
import net.minecraftforge.fml.network.event.EventNetworkChannel;
import net.minecraftforge.fml.server.ServerLifecycleHooks;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PlayerStatusesForge {
    private static final Logger LOGGER = LogManager.getLogger("Player Statuses");
    private static final ResourceLocation CHANNEL_ID = new ResourceLocation("playerstatuses", "status");
    /**
     * Both version predicates accept any value, so a peer is never rejected over this channel's
     * version. The advertised version is "1".
     */
    private static final EventNetworkChannel CHANNEL = NetworkRegistry.newEventChannel(
            CHANNEL_ID, () -> "1", v -> true, v -> true);

    public PlayerStatusesForge() {
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO: LOGGER.info(text); break;
                case WARN: LOGGER.warn(text); break;
                // Any level other than INFO or WARN is logged as an error.
                default: LOGGER.error(text); break;
            }
        });
        // Server core available on both sides; client wiring below only on the physical client
        // so a dedicated server never loads client-only code.
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Wraps the byte array with index 0 and sends it to that single player on CHANNEL_ID.
        ServerSide.useSender((player, data) ->
                PacketDistributor.PLAYER.with(() -> player).send(NetworkDirection.PLAY_TO_CLIENT.buildPacket(
                        Pair.of(new PacketBuffer(Unpooled.wrappedBuffer(data)), 0), CHANNEL_ID).getThis()));
        CHANNEL.addListener((EventNetworkChannel.ChannelMessage e) -> {
            PacketBuffer payload = e.getPayload();
            if (payload == null) return;
            byte[] bytes = new byte[payload.readableBytes()];
            // Copies the readable bytes from the current reader index without moving it, so the
            // array is filled before the work is queued.
            payload.getBytes(payload.readerIndex(), bytes);
            NetworkEvent.Context ctx = e.getSource().get();
            ServerPlayerEntity sender = ctx.getSender();
            // A sender player means the message came from a client. Without one, it is handled as
            // server-to-client only on the physical client. On a dedicated server it is dropped
            // but still marked handled.
            if (sender != null) {
                // Queued so ServerSide handles it on the main server thread, using the bytes
                // captured above.
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            ctx.setPacketHandled(true);
        });
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                // Ticks are skipped whenever no current server is available.
                if (server != null) ServerSide.tick(server);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Only server-side player instances are passed to ServerSide.left.
            if (e.getPlayer() instanceof ServerPlayerEntity) {
                ServerSide.left((ServerPlayerEntity) e.getPlayer());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((FMLServerStoppingEvent e) -> ServerSide.stop());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(FMLPaths.CONFIGDIR.get(), CHANNEL_ID);
        }
    }
}
