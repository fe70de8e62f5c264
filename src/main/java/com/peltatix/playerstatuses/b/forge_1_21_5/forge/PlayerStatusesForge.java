/*
 * Forge entry point that wires the shared mod code to the platform on both physical sides. The
 * constructor routes ModLog through SLF4J and gives ServerSide its config directory and a
 * per-player sender. It registers one listener on the status channel that copies each payload and
 * queues it to ServerSide when a player sent it, or to ForgeClient when it arrived on the client.
 * Server commands, ticks, logouts and shutdown are forwarded to ServerSide. Client wiring runs
 * only on a client distribution and shares the same channel object.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_21_5.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_1_21_5.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_21_5.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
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

/**
 * Forge entry point. The status channel is registered as an optional
 * {@link EventNetworkChannel}.
 */
public final class PlayerStatusesForge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    /**
     * Named by StatusPayload's type id; optional lets the other end lack the channel without the
     * connection being refused.
     */
    private static final EventNetworkChannel CHANNEL =
        ChannelBuilder.named(StatusPayload.TYPE.id())
            .optional()
            .eventNetworkChannel();

    public PlayerStatusesForge(FMLJavaModLoadingContext context) {
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                // Any level other than INFO or WARN is logged as an error.
                default -> LOGGER.error(text);
            }
        });

        ServerSide.init(FMLPaths.CONFIGDIR.get());
        ServerSide.useSender((player, data) ->
            CHANNEL.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), PacketDistributor.PLAYER.with(player)));
        CHANNEL.addListener((final CustomPayloadEvent event) -> {
            final FriendlyByteBuf payload = event.getPayload();
            if (payload == null) return;
            // The readable bytes are copied so the queued work keeps its own array after the
            // handler returns; getBytes with an explicit index leaves the reader index where it
            // was.
            final byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            final CustomPayloadEvent.Context c = event.getSource();
            final ServerPlayer sender = c.getSender();
            if (sender != null) {
                // A non-null sender means a player sent this to the server; the work is queued so
                // ServerSide handles it on the main thread, the same thread that runs its tick.
                c.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (c.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                // Server-originated payload received on the client.
                c.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            // Marked handled in every case, so payloads matching neither branch are dropped
            // silently.
            c.setPacketHandled(true);
        });

        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> StatusCommand.register(event.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            // Only the end phase is handled, so ServerSide ticks once per server tick.
            if (event.phase == TickEvent.Phase.END && ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> ServerSide.stop());

        // ForgeClient is only reached on a client distribution, so a dedicated server never runs
        // the client wiring.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(context, FMLPaths.CONFIGDIR.get(), CHANNEL);
        }
    }
}
