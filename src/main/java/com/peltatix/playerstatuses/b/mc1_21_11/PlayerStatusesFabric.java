/*
 * Server-side entry point that connects the shared ServerSide code to Fabric events and
 * networking. It routes ModLog output to an SLF4J logger, initializes ServerSide with the config
 * directory and registers payload types. It then wires incoming status payloads, outgoing sends,
 * the command, end-of-tick work, disconnects and shutdown. Incoming data is re-posted to the
 * server thread, and outgoing data is silently skipped for players whose connection cannot accept
 * StatusPayload.
 */
package com.peltatix.playerstatuses.b.mc1_21_11;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_21_11.network.StatusPayload;
import com.peltatix.playerstatuses.b.mc1_21_11.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_21_11.server.StatusCommand;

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
        // Route shared-code log messages to the console logger.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO  -> LOGGER.info(text);
                case WARN  -> LOGGER.warn(text);
                // Every level other than INFO and WARN is logged as an error.
                default    -> LOGGER.error(text);
            }
        });

        // ServerSide is initialized before any receiver, sender or event handler below is
        // registered.
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        FabricPayloads.register();

        // A client message landed - get back onto the server thread before touching the world.
        ServerPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, context) -> {
            // The sender and the payload bytes are read on the receiving thread and captured by
            // the task, so onClientMessage runs later on the server thread with those values.
            class_3222 sender = context.player();
            byte[] data = payload.data();
            context.server().execute(() -> ServerSide.onClientMessage(sender, data));
        });

        // Shared code hands us what to broadcast; we deliver only to clients that can take it.
        ServerSide.useSender((player, data) -> {
            // A player without the StatusPayload channel receives nothing, and no error is raised.
            if (ServerPlayNetworking.canSend(player, StatusPayload.TYPE)) {
                ServerPlayNetworking.send(player, new StatusPayload(data));
            }
        });

        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));

        // Runs ServerSide.tick once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerSide.left(handler.field_14140));
        // ServerSide.stop runs when the server begins stopping.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
