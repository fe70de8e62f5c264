/*
 * Connects the shared core to the NeoForge loader when the loader constructs the mod. Log lines go
 * to an SLF4J logger, and ServerSide receives the config folder and a sender that wraps bytes in
 * StatusPayload. One optional payload channel carries bytes in both directions and is routed by
 * flow direction. Commands, ticks, logouts and shutdown drive ServerSide, and the client wiring is
 * added last, only on the client distribution. The constructor only registers listeners; the work
 * happens when the buses post their events.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.network.StatusPayload;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.server.StatusCommand;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composition root: routes the mod log, registers the payload channel, the commands and the
 * server-side listeners and, on the client ({@code dist == CLIENT}), delegates to
 * {@link NeoForgeClient}, kept in its own class with the client-only references.
 *
 * <p>Payloads are received in both directions through {@code playBidirectional}; the
 * {@code byte[]} goes to {@link ServerSide#onClientMessage} on the server and to
 * {@code NeoForgeClient.onServerMessage} on the client.
 */
public final class PlayerStatusesNeoForge {
    /**
     * Logger named for the mod; the ModLog sink below writes every core log line to it.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    public PlayerStatusesNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        // Any level other than INFO or WARN is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        // Runs on both distributions; on a client it backs the integrated server.
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        ServerSide.useSender((player, data) -> {
            // Players whose client did not negotiate the channel receive nothing, so clients
            // without the mod never get the unknown payload.
            if (player.connection.hasChannel(StatusPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, new StatusPayload(data), new CustomPacketPayload[0]);
            }
        });

        // Optional channel, version "1": the other side may not have the mod.
        modBus.addListener((RegisterPayloadHandlersEvent event) ->
                event.registrar("1")
                        .optional()
                        .playBidirectional(StatusPayload.TYPE, StatusPayload.CODEC,
                                (payload, ctx) -> {
                                    // Serverbound bytes are passed on only when the context player
                                    // is a ServerPlayer; any other sender is ignored.
                                    if (ctx.flow().isServerbound()) {
                                        Player sender = ctx.player();
                                        if (sender instanceof ServerPlayer serverPlayer) {
                                            ServerSide.onClientMessage(serverPlayer, payload.data());
                                        }
                                    } else if (ctx.flow().isClientbound() && dist == Dist.CLIENT) {
                                        NeoForgeClient.onServerMessage(payload.data());
                                    }
                                }));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                StatusCommand.register(event.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> ServerSide.tick(event.getServer()));
        // Only server players are forwarded, so ServerSide.left can purge their state and queue
        // departure broadcasts.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        // Clears per-player state, so a server started again in the same session begins with no
        // queued departures or events.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> ServerSide.stop());

        // Client wiring comes after the server setup. NeoForgeClient is referenced only under this
        // check, so its client classes are not loaded on a dedicated server.
        if (dist == Dist.CLIENT) {
            NeoForgeClient.init(modBus, container, FMLPaths.CONFIGDIR.get());
        }
    }
}
