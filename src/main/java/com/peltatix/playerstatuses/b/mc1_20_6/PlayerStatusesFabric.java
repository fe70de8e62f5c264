/*
 * Wires the mod into a Fabric server. It routes log output to an SLF4J logger, sets up ServerSide
 * with the config directory and registers the payload types. It then connects ServerSide to
 * incoming and outgoing packets, commands, the server tick, player disconnects and server
 * shutdown. ServerSide.init runs before any sender, receiver or event is registered, so it is set
 * up before any of those hooks can call into it.
 */
package com.peltatix.playerstatuses.b.mc1_20_6;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_20_6.network.StatusPayload;
import com.peltatix.playerstatuses.b.mc1_20_6.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_20_6.server.StatusCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Fabric entry point: logging, networking, commands and server events. */
public class PlayerStatusesFabric implements ModInitializer {

  private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

  @Override
  public void onInitialize() {
    ModLog.use(
        (level, text) -> {
          // Any level other than INFO or WARN, including ones added later, is logged as an error.
          switch (level) {
            case INFO -> LOGGER.info(text);
            case WARN -> LOGGER.warn(text);
            default -> LOGGER.error(text);
          }
        });
    ServerSide.init(FabricLoader.getInstance().getConfigDir());

    FabricPayloads.register();

    // Client → Server.
    ServerPlayNetworking.registerGlobalReceiver(
        StatusPayload.TYPE,
        (payload, context) -> {
          // The player and bytes are captured on the networking thread. onClientMessage itself is
          // queued with execute onto the server thread, the same thread that runs the end-of-tick
          // callback.
          final class_3222 player = context.player();
          final byte[] data = payload.data();
          context.server().execute(() -> ServerSide.onClientMessage(player, data));
        });

    // Server → Client.
    ServerSide.useSender(
        (player, data) -> {
          // Players whose connection does not accept this payload type are skipped silently, so
          // ServerSide can send to anyone without checking first.
          if (ServerPlayNetworking.canSend(player, StatusPayload.TYPE)) {
            ServerPlayNetworking.send(player, new StatusPayload(data));
          }
        });

    CommandRegistrationCallback.EVENT.register(
        (dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));

    // ServerSide.tick runs once at the end of every server tick.
    ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
    ServerPlayConnectionEvents.DISCONNECT.register(
        (handler, server) -> ServerSide.left(handler.field_14140));
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
  }
}
