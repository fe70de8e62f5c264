/*
 * Server-side Fabric entry point that wires the shared status logic in ServerSide to the game: log
 * output, config directory, networking, commands and lifecycle events. ModLog is routed to an
 * SLF4J logger first, then ServerSide is initialized and the payload type is registered before its
 * receiver is added. Incoming StatusPayload bytes go to ServerSide.onClientMessage, and ServerSide
 * sends replies through a sender that skips players whose client cannot receive the payload type.
 */
package com.peltatix.playerstatuses.b.mc26;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_26.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_26.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_26.server.StatusCommand;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerStatusesFabric implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    @Override
    public void onInitialize() {
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                // Every level other than INFO and WARN is logged as an error.
                default -> LOGGER.error(text);
            }
        });

        ServerSide.init(FabricLoader.getInstance().getConfigDir());
        FabricPayloads.register();

        ServerPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            byte[] data = payload.data();
            // The player and bytes are captured first, and the work is queued on the server with
            // execute.
            context.server().execute(() -> ServerSide.onClientMessage(player, data));
        });
        ServerSide.useSender((player, data) -> {
            // A client without this payload channel is skipped silently instead of being sent an
            // unknown packet.
            if (ServerPlayNetworking.canSend(player, StatusPayload.TYPE)) {
                ServerPlayNetworking.send(player, new StatusPayload(data));
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                StatusCommand.register(dispatcher));

        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        // Lets ServerSide drop per-player state when the connection closes.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerSide.left(handler.player));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
