/*
 * Mod entry point, constructed by NeoForge with the mod bus, container and dist. It routes the
 * shared ModLog to an SLF4J logger, gives ServerSide the config directory and a packet sender,
 * registers one optional bidirectional payload whose handler dispatches by flow direction, and
 * hooks command registration, server tick, logout and server stopping into ServerSide. Client
 * wiring is added last and only on the client dist.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.network.StatusPayload;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.server.StatusCommand;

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
    // INFO and WARN map directly; every other level is logged as an error.
    ModLog.use((level, text) -> {
      switch (level) {
        case INFO -> LOGGER.info(text);
        case WARN -> LOGGER.warn(text);
        default -> LOGGER.error(text);
      }
    });

    // The server side is set up on both dists, since the integrated server runs in the client
    // process.
    ServerSide.init(FMLPaths.CONFIGDIR.get());
    ServerSide.useSender((player, data) -> {
      // Players whose client lacks the optional channel are skipped, so clients without the mod
      // never receive the unknown payload.
      if (player.connection.hasChannel(StatusPayload.TYPE)) {
        PacketDistributor.sendToPlayer(player, new StatusPayload(data));
      }
    });

    // optional(): clients and servers without the mod may be on either side.
    modBus.addListener(
        (RegisterPayloadHandlersEvent e) ->
            e.registrar("1")
                .optional()
                .playBidirectional(
                    StatusPayload.TYPE,
                    StatusPayload.CODEC,
                    (payload, ctx) -> {
                      // Serverbound bytes reach ServerSide only when the context player is a
                      // ServerPlayer; clientbound bytes are forwarded only on the client dist, so
                      // a dedicated server ignores them.
                      if (ctx.flow().isServerbound()) {
                        if (ctx.player() instanceof ServerPlayer sender) {
                          ServerSide.onClientMessage(sender, payload.data());
                        }
                      } else if (ctx.flow().isClientbound() && dist == Dist.CLIENT) {
                        NeoForgeClient.onServerMessage(payload.data());
                      }
                    }));

    // StatusCommand.register reads server settings through ServerSide.core(), which starts the
    // core at that point if it has not started yet.
    NeoForge.EVENT_BUS.addListener(
        (RegisterCommandsEvent e) -> StatusCommand.register(e.getDispatcher()));
    NeoForge.EVENT_BUS.addListener(
        (ServerTickEvent.Post e) -> ServerSide.tick(e.getServer()));
    NeoForge.EVENT_BUS.addListener(
        (PlayerEvent.PlayerLoggedOutEvent e) -> {
          // Logout hands the player to ServerSide.left, which queues clearing updates for the next
          // server tick.
          if (e.getEntity() instanceof ServerPlayer player) {
            ServerSide.left(player);
          }
        });
    // Stopping empties ServerSide's static state before another world can start in the same
    // process.
    NeoForge.EVENT_BUS.addListener(
        (ServerStoppingEvent e) -> ServerSide.stop());

    if (dist == Dist.CLIENT) {
      NeoForgeClient.init(modBus, container, FMLPaths.CONFIGDIR.get());
    }
  }
}
