/*
 * Mod entrypoint that NeoForge constructs once with the mod bus, the container and the dist, as in
 * neoforge_1_21_11. The payload type and the server classes touch no loader API, so they are the
 * ones forge_26 holds for the same Minecraft: forge_26's StatusPayload, ServerSide and
 * StatusCommand. Client wiring comes last and only on the physical client.
 */
package com.peltatix.playerstatuses.b.neoforge_26.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_26.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_26.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_26.server.StatusCommand;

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

/** NeoForge entrypoint: wires the shared core to NeoForge events and payloads. */
public final class PlayerStatusesNeoForge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    public PlayerStatusesNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
        // INFO and WARN map directly; every other level, including any added later, is logged as
        // an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });

        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Only players whose connection lists the channel get packets, so clients without the mod
        // are never sent this payload.
        ServerSide.useSender((player, data) -> {
            if (player.connection.hasChannel(StatusPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player, new StatusPayload(data));
            }
        });

        // Registrar version "1" with optional() lets connections proceed when the other side lacks
        // the payload; the same TYPE and CODEC serve both directions.
        modBus.addListener((RegisterPayloadHandlersEvent e) ->
                e.registrar("1").optional().playBidirectional(StatusPayload.TYPE, StatusPayload.CODEC,
                        (payload, ctx) -> {
                            // The instanceof test also skips a serverbound message whose context
                            // has no ServerPlayer.
                            if (ctx.flow().isServerbound() && ctx.player() instanceof ServerPlayer player) {
                                ServerSide.onClientMessage(player, payload.data());
                            } else if (ctx.flow().isClientbound() && dist == Dist.CLIENT) {
                                // The dist check keeps a dedicated server from calling into
                                // NeoForgeClient, which touches client-only classes.
                                NeoForgeClient.onServerMessage(payload.data());
                            }
                        }));

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> StatusCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> ServerSide.tick(e.getServer()));
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // On a physical client the server listeners above are registered too, because an
        // integrated server runs in the same JVM.
        if (dist == Dist.CLIENT) {
            NeoForgeClient.init(modBus, container, FMLPaths.CONFIGDIR.get());
        }
    }
}
