/*
 * Mod entry point for Forge 1.21.8. The constructor routes core logging to slf4j, prepares the
 * server core and its packet sender, and opens one raw byte channel used in both directions. It
 * also subscribes the server hooks for commands, ticks, logouts and shutdown. Incoming channel
 * packets are copied out of their buffer and handed to ServerSide or ForgeClient depending on
 * which side received them, always through enqueueWork so the handlers run on the main thread.
 * Client wiring is set up last and only on the physical client.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_21_8.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_1_21_8.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_21_8.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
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
     * A single channel named after StatusPayload's type id carries raw byte arrays both ways;
     * optional() lets a connection proceed when the other side lacks the channel.
     */
    private static final EventNetworkChannel CHANNEL = ChannelBuilder
            .named(StatusPayload.TYPE.id())
            .optional()
            .eventNetworkChannel();

    public PlayerStatusesForge(FMLJavaModLoadingContext context) {
        // Route the common core's ModLog output to an slf4j logger.
        ModLog.use((level, text) -> {
            // Any level other than INFO or WARN is logged as an error.
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Server-to-client packets go only to the given player, and Unpooled wraps the array
        // without copying it.
        ServerSide.useSender((player, data) ->
                CHANNEL.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                        PacketDistributor.PLAYER.with(player)));

        CHANNEL.addListener((CustomPayloadEvent e) -> {
            FriendlyByteBuf payload = e.getPayload();
            if (payload == null) {
                return;
            }
            byte[] bytes = new byte[payload.readableBytes()];
            // Copies every readable byte with getBytes, which leaves the reader index unchanged;
            // the deferred handlers receive this standalone array.
            payload.getBytes(payload.readerIndex(), bytes);
            CustomPayloadEvent.Context ctx = e.getSource();
            net.minecraft.server.level.ServerPlayer sender = ctx.getSender();
            // A non-null sender means a client sent the packet to this server. Otherwise the
            // packet is treated as a server message only on the physical client, and anything else
            // is ignored but still marked handled. A null payload returns before the packet is
            // marked handled.
            if (sender != null) {
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (ctx.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            ctx.setPacketHandled(true);
        });
        RegisterCommandsEvent.BUS.addListener(e -> StatusCommand.register(e.getDispatcher()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // The tick is skipped when no server is current.
            if (server != null) {
                ServerSide.tick(server);
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        net.minecraftforge.event.server.ServerStoppingEvent.BUS.addListener(e -> ServerSide.stop());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(context, FMLPaths.CONFIGDIR.get(), CHANNEL);
        }
    }

}
