/*
 * Connects the shared ServerSide logic to Fabric when the mod starts. It sends log output to an
 * SLF4J logger, loads server state from the config directory, and links the status payload channel
 * both ways. Incoming bytes are queued onto the server before ServerSide sees them. Tick,
 * disconnect and server-stopping events then drive ServerSide.
 */
package com.peltatix.playerstatuses.b.mc1_21_8;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_21_8.network.StatusPayload;
import com.peltatix.playerstatuses.b.mc1_21_8.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_21_8.server.StatusCommand;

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

public class PlayerStatusesFabric implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    @Override
    public void onInitialize() {
        // This is installed before ServerSide.init so that logging from init already reaches
        // LOGGER. Any level other than INFO or WARN is logged as an error.
        ModLog.use((level, s) -> {
            switch (level) {
                case INFO -> LOGGER.info(s);
                case WARN -> LOGGER.warn(s);
                default -> LOGGER.error(s);
            }
        });
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        FabricPayloads.register();
        ServerPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE,
            (ServerPlayNetworking.PlayPayloadHandler<StatusPayload>) (payload, ctx) -> {
                class_3222 sender = ctx.player();
                byte[] data = payload.data();
                // The player and bytes are read out first, and onClientMessage is queued on the
                // server's executor instead of being called directly in the handler.
                ctx.server().execute(() -> ServerSide.onClientMessage(sender, data));
            });
        ServerSide.useSender((player, bytes) -> {
            // Players whose connection cannot receive StatusPayload.TYPE are skipped, so nothing
            // is sent to them.
            if (ServerPlayNetworking.canSend(player, StatusPayload.TYPE)) {
                ServerPlayNetworking.send(player, new StatusPayload(bytes));
            }
        });

        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));

        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
            (handler, server) -> ServerSide.left(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
