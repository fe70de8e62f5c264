/*
 * Forge's entry point for the mod, whose constructor does all wiring in a fixed order. Logging is
 * bound first, then ServerSide gets its config directory and a per-player packet sender. One event
 * channel carries both directions, and each payload is routed to ServerSide or ForgeClient by
 * whether it has a sending player. Server lifecycle events drive ServerSide's tick, logout and
 * stop handling, and client setup runs last and only on a client distribution.
 */
package com.peltatix.playerstatuses.b.forge_1_17.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_17.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_17.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.fmllegacy.network.NetworkDirection;
import net.minecraftforge.fmllegacy.network.NetworkEvent;
import net.minecraftforge.fmllegacy.network.NetworkRegistry;
import net.minecraftforge.fmllegacy.network.PacketDistributor;
import net.minecraftforge.fmllegacy.network.event.EventNetworkChannel;
import net.minecraftforge.fmllegacy.server.ServerLifecycleHooks;
import net.minecraftforge.fmlserverevents.FMLServerStoppingEvent;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//Forge mod entry point: wires logging, the status channel and the server
//events; on a client it also sets up ForgeClient.
public final class PlayerStatusesForge {

    /**
     * Everything written through ModLog ends up on this log4j logger.
     */
    private static final Logger LOGGER = LogManager.getLogger("Player Statuses");
    private static final ResourceLocation CHANNEL_ID =
            new ResourceLocation("playerstatuses", "status");
    /**
     * The version is always "1" and both acceptance predicates return true for any string, so the
     * channel never refuses a peer over its version.
     */
    private static final EventNetworkChannel CHANNEL =
            NetworkRegistry.newEventChannel(CHANNEL_ID, () -> "1", s -> true, s -> true);

    public PlayerStatusesForge() {
        // Bound before ServerSide.init so anything logged during init reaches LOGGER. INFO and
        // WARN map directly, and every other level is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Each call targets exactly one player through PacketDistributor.PLAYER, as a
        // play-to-client packet on CHANNEL_ID.
        ServerSide.useSender((player, data) -> PacketDistributor.PLAYER.with(() -> player)
                .send(NetworkDirection.PLAY_TO_CLIENT.buildPacket(
                        Pair.of(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0), CHANNEL_ID)
                        .getThis()));

        CHANNEL.addListener(e -> {
            FriendlyByteBuf payload = e.getPayload();
            // A null payload returns before setPacketHandled, so that packet is left unhandled.
            if (payload == null) return;
            // getBytes at readerIndex leaves the reader index unchanged. The new array is
            // independent of the buffer, so the queued work below can run later.
            byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            NetworkEvent.Context ctx = e.getSource().get();
            ServerPlayer sender = ctx.getSender();
            // A non-null sender means a client sent this to the server. A null sender means it
            // reached a client, and the dist check keeps ForgeClient from being touched on a
            // dedicated server, where such bytes are dropped.
            if (sender != null) {
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            // Marked handled for every non-null payload, including ones that were dropped.
            ctx.setPacketHandled(true);
        });
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Only the END phase counts, so ServerSide.tick runs once per server tick, and only
            // while a server exists.
            if (e.phase == TickEvent.Phase.END) {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) ServerSide.tick(server);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Player player = e.getPlayer();
            // Only ServerPlayer instances reach ServerSide.left; any other Player is ignored.
            if (player instanceof ServerPlayer serverPlayer) ServerSide.left(serverPlayer);
        });
        MinecraftForge.EVENT_BUS.addListener((FMLServerStoppingEvent e) -> ServerSide.stop());

        // Kept last and behind the dist check, so ForgeClient and its client-only imports are
        // never loaded on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(FMLPaths.CONFIGDIR.get(), CHANNEL_ID);
        }
    }

}
