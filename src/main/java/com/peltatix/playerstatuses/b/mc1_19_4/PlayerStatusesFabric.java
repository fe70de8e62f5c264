/*
 * Server entry point. It first routes ModLog output into an SLF4J logger and calls ServerSide.init
 * with the config directory. It then wires the playerstatuses:status channel in both directions
 * and hooks command registration, the end of each tick, player disconnects and server stopping
 * into ServerSide. Incoming payloads are copied out on the network thread and handed to ServerSide
 * on the server thread. Outgoing byte arrays reach the network only through the sender registered
 * here.
 */
package com.peltatix.playerstatuses.b.mc1_19_4;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_19_4.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_19_4.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerStatusesFabric implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
    public static final class_2960 CHANNEL_ID = new class_2960("playerstatuses", "status");

    @Override
    public void onInitialize() {
        // Any level other than INFO or WARN is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID,
                (server, player, handler, buf, responseSender) -> {
                    // getBytes reads from an absolute index, so the reader index does not move.
                    // The copy stays valid after the buffer is released, which matters because the
                    // lambda below runs later.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    // Deferring with server.execute runs onClientMessage on the server thread, not
                    // the network thread.
                    server.execute(() -> ServerSide.onClientMessage(player, data));
                });

        ServerSide.useSender((player, data) -> {
            // If the player's client has not registered the channel, the payload is dropped
            // without an error.
            if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) {
                ServerPlayNetworking.send(player, CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });
        CommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));

        // ServerSide.tick runs once at the end of every server tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> ServerSide.tick(server));

        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> ServerSide.left(handler.field_14140));

        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
