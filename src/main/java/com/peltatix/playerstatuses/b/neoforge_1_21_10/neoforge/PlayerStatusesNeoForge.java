/*
 * Runs once when NeoForge constructs the mod. It routes the shared log through SLF4J, prepares the
 * server core with its config directory and a per-player sender, and registers one optional
 * two-way byte channel whose handler dispatches by direction. It then attaches the command, server
 * tick, logout and shutdown hooks to the game event bus. Only on the physical client does it add
 * the client wiring. The server hooks are added on both physical sides, since a client can host an
 * integrated server.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.network.StatusPayload;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.server.StatusCommand;

import net.minecraft.server.level.ServerPlayer;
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
 * NeoForge 1.21.10 (Mojang-mapped) entry point. Binds {@link ModLog} to SLF4J,
 * hands the server-side core its config directory and packet sender, registers the
 * payload channel and the commands, and runs the server tick, disconnect and
 * shutdown cleanup; on the physical client it also initialises {@link NeoForgeClient}.
 */
public final class PlayerStatusesNeoForge {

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

        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // A send to a player whose client lacks the optional channel is dropped silently.
        ServerSide.useSender((player, data) -> {
            if (player.connection.hasChannel(StatusPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, new StatusPayload(data));
            }
        });

        // Version "1" with optional() lets peers without the channel still connect. Serverbound
        // bytes go to ServerSide only when the sender is a ServerPlayer. Clientbound bytes reach
        // NeoForgeClient only on the physical client, so that client-only class is never called on
        // a dedicated server.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").optional().playBidirectional(
                        StatusPayload.TYPE, StatusPayload.CODEC,
                        (payload, ctx) -> {
                            if (ctx.flow().isServerbound()
                                    && ctx.player() instanceof ServerPlayer sender) {
                                ServerSide.onClientMessage(sender, payload.data());
                            } else if (ctx.flow().isClientbound() && dist == Dist.CLIENT) {
                                NeoForgeClient.onServerMessage(payload.data());
                            }
                        }));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                ServerSide.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // Uses the same config directory that was given to the server core.
        if (dist == Dist.CLIENT) {
            NeoForgeClient.init(modBus, container, FMLPaths.CONFIGDIR.get());
        }
    }
}
