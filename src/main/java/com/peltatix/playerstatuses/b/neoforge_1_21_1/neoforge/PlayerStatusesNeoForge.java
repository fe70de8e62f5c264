/*
 * Mod entry point, run on both physical sides. It routes ModLog output to an SLF4J logger, gives
 * ServerSide the config directory and a sender, registers the two-way status channel, and hooks
 * command registration, server ticks, logouts and shutdown into ServerSide. Incoming payloads are
 * dispatched by flow direction: serverbound ones go to ServerSide, clientbound ones to
 * NeoForgeClient. Client setup comes last, and only on the client distribution.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.network.StatusPayload;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.server.StatusCommand;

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
 * NeoForge entrypoint: registers events, the status channel, the command,
 * and - on the client - the key bindings, settings screen, overhead renderer,
 * and status tracker. Runs on both sides; server and client logic stay separate.
 */
public final class PlayerStatusesNeoForge {

  private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

  public PlayerStatusesNeoForge(IEventBus modBus, ModContainer container, Dist dist) {
    // Any level other than INFO and WARN is logged as an error.
    ModLog.use((level, text) -> {
      switch (level) {
        case INFO -> LOGGER.info(text);
        case WARN -> LOGGER.warn(text);
        default -> LOGGER.error(text);
      }
    });

    // The status server core starts lazily on first use.
    ServerSide.init(FMLPaths.CONFIGDIR.get());

    // Players whose connection lacks the channel are skipped, so clients without the mod never
    // receive the payload.
    ServerSide.useSender((player, data) -> {
      if (player.connection.hasChannel(StatusPayload.TYPE)) {
        PacketDistributor.sendToPlayer(player, new StatusPayload(data));
      }
    });

    // The registrar is marked optional, so a peer without the channel can still connect; it simply
    // never exchanges status payloads, which is why both senders check hasChannel first.
    modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar("1")
        .optional()
        .playBidirectional(StatusPayload.TYPE, StatusPayload.CODEC,
            (payload, ctx) -> {
              // Serverbound payloads are accepted only from a ServerPlayer. Clientbound ones are
              // forwarded only on the client distribution, so a dedicated server never calls into
              // NeoForgeClient.
              if (ctx.flow().isServerbound()
                  && ctx.player() instanceof ServerPlayer sender) {
                ServerSide.onClientMessage(sender, payload.data());
              } else if (ctx.flow().isClientbound() && dist == Dist.CLIENT) {
                NeoForgeClient.onServerMessage(payload.data());
              }
            }));

    NeoForge.EVENT_BUS.addListener(
        (RegisterCommandsEvent e) -> StatusCommand.register(e.getDispatcher()));

    NeoForge.EVENT_BUS.addListener(
        (ServerTickEvent.Post e) -> ServerSide.tick(e.getServer()));
    NeoForge.EVENT_BUS.addListener(
        (PlayerEvent.PlayerLoggedOutEvent e) -> {
          // Only server players are handed to ServerSide.left, which queues their status clears
          // for the next tick.
          if (e.getEntity() instanceof ServerPlayer player) {
            ServerSide.left(player);
          }
        });
    NeoForge.EVENT_BUS.addListener(
        (ServerStoppingEvent e) -> ServerSide.stop());

    // The check on dist keeps the client-only setup from running on a dedicated server.
    if (dist == Dist.CLIENT) {
      NeoForgeClient.init(modBus, container, FMLPaths.CONFIGDIR.get());
    }
  }
}
