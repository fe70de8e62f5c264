/*
 * Wires the server side of the mod into Fabric during initialisation. It routes log output to
 * SLF4J and passes the config directory to ServerSide. It links the shared StatusPayload channel
 * to ServerSide in both directions and forwards command, tick, disconnect and stopping events to
 * ServerSide.
 */
package com.peltatix.playerstatuses.b.mc1_21_1;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_21_1.network.StatusPayload;
import com.peltatix.playerstatuses.b.mc1_21_1.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_21_1.server.StatusCommand;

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
        // Installed first, before any other setup in this method runs; every level other than INFO
        // and WARN is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        FabricPayloads.register();
        // The player and byte array are read on the networking callback, then
        // ServerSide.onClientMessage is queued onto the server thread through execute.
        ServerPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE,
                (payload, context) -> {
                    class_3222 from = context.player();
                    byte[] data = payload.data();
                    context.server().execute(() -> ServerSide.onClientMessage(from, data));
                });

        // canSend skips players whose connection hasn't registered the StatusPayload channel, so
        // nothing is sent to them.
        ServerSide.useSender((to, data) -> {
            if (ServerPlayNetworking.canSend(to, StatusPayload.TYPE)) {
                ServerPlayNetworking.send(to, new StatusPayload(data));
            }
        });

        CommandRegistrationCallback.EVENT.register((d, reg, env) -> StatusCommand.register(d));
        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        // On disconnect ServerSide.left receives the handler's field_14140; the server argument is
        // unused.
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> ServerSide.left(h.field_14140));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
