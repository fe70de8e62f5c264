/*
 * Mod entry point, constructed by NeoForge with the mod event bus. It routes ModLog to an SLF4J
 * logger, sets up the server core with the config directory and a packet sender, and listens on
 * one custom payload channel in both directions. Incoming payloads are copied into byte arrays and
 * handed on as enqueued work: to ServerSide when they come from clients, and to NeoForgeClient
 * when they come from the server. Server ticks, command registration, logouts and server stop are
 * forwarded to ServerSide, and on a physical client the client bootstrap runs as well.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.NetworkEvent;
import net.neoforged.neoforge.network.NetworkRegistry;
import net.neoforged.neoforge.network.custom.payload.SimplePayload;
import net.neoforged.neoforge.network.event.EventNetworkChannel;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerStatusesNeoForge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
    /**
     * NeoForgeClient sends on this same channel id from the client.
     */
    static final ResourceLocation CHANNEL_ID =
            new ResourceLocation("playerstatuses", "status");
    /**
     * The channel advertises version "1", but both acceptance predicates return true, so a peer
     * offering any version string is accepted.
     */
    private static final EventNetworkChannel CHANNEL = NetworkRegistry.newEventChannel(
        CHANNEL_ID,
        () -> "1",
        version -> true,
        version -> true);

    public PlayerStatusesNeoForge(IEventBus modEventBus) {
        // INFO and WARN map directly; every other level in the enum is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        // Server core; the packet transport is supplied here.
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Unpooled.wrappedBuffer wraps the array without copying it, so a caller must not change
        // the array after passing it to send.
        ServerSide.useSender((player, data) -> player.connection.send(new ClientboundCustomPayloadPacket(
            SimplePayload.outbound(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0, CHANNEL_ID))));

        // Client-to-server payloads are dropped when the payload or the sending player is missing,
        // and the packet is marked handled in every case.
        CHANNEL.addListener((NetworkEvent.ServerCustomPayloadEvent event) -> {
            FriendlyByteBuf payload = event.getPayload();
            NetworkEvent.Context context = event.getSource();
            ServerPlayer sender = context.getSender();
            if (payload != null && sender != null) {
                // getBytes at the reader index copies the readable bytes without moving the index.
                // The copy lets the queued work run after this handler has returned.
                byte[] data = new byte[payload.readableBytes()];
                payload.getBytes(payload.readerIndex(), data);
                // enqueueWork hands the call to the main thread, so ServerSide.onClientMessage
                // runs there rather than in this handler.
                context.enqueueWork(() -> ServerSide.onClientMessage(sender, data));
            }
            context.setPacketHandled(true);
        });
        CHANNEL.addListener((NetworkEvent.ClientCustomPayloadEvent event) -> {
            FriendlyByteBuf payload = event.getPayload();
            NetworkEvent.Context context = event.getSource();
            // The dist check keeps a dedicated server from loading NeoForgeClient, whose imports
            // are client classes.
            if (payload != null && FMLEnvironment.dist == Dist.CLIENT) {
                byte[] data = new byte[payload.readableBytes()];
                payload.getBytes(payload.readerIndex(), data);
                context.enqueueWork(() -> NeoForgeClient.onServerMessage(data));
            }
            context.setPacketHandled(true);
        });
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> StatusCommand.register(e.getDispatcher()));
        // Only the END phase is handled, and only while a current server exists, so
        // ServerSide.tick runs once per server tick.
        NeoForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END && ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Only ServerPlayer instances are passed on to ServerSide.left.
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Client-only bootstrap lives in its own class so a server never loads client classes.
            NeoForgeClient.init(modEventBus, FMLPaths.CONFIGDIR.get());
        }
    }
}
