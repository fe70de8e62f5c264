/*
 * Mod entry point that NeoForge constructs with the mod bus, the container and the physical side.
 * It routes the shared ModLog to an SLF4J logger and initialises ServerSide with the config
 * directory and a sender. It registers the bidirectional status payload and hooks commands, server
 * ticks, logouts and shutdown on the game bus. On a client it then also initialises
 * NeoForgeClient.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.network.StatusPayload;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.server.StatusCommand;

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

public final class PlayerStatusesNeoForge {
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    public PlayerStatusesNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                // Any level other than INFO or WARN is logged as an error.
                default -> LOGGER.error(text);
            }
        });

        ServerSide.init(FMLPaths.CONFIGDIR.get());
        ServerSide.useSender((player, data) -> {
            // Players whose client did not register the channel are skipped, so vanilla clients
            // never receive the payload.
            if (player.connection.hasChannel(StatusPayload.TYPE)) PacketDistributor.sendToPlayer(player, new StatusPayload(data));
        });

        // The registrar is versioned "1" and optional, so a connection is still allowed when the
        // other side lacks the channel; both directions share one codec and one handler.
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1").optional()
                .playBidirectional(StatusPayload.TYPE, StatusPayload.CODEC, (payload, ctx) -> {
                    if (ctx.flow().isServerbound() && ctx.player() instanceof ServerPlayer sender) {
                        ServerSide.onClientMessage(sender, payload.data());
                    } else if (ctx.flow().isClientbound() && dist == Dist.CLIENT) {
                        NeoForgeClient.onServerMessage(payload.data());
                    }
                }));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> StatusCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> ServerSide.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) ServerSide.left(player);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        if (dist == Dist.CLIENT) NeoForgeClient.init(modBus, container, FMLPaths.CONFIGDIR.get());
    }
}
