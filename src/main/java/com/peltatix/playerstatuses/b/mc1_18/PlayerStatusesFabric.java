/*
 * Wires the server half of the mod into Fabric at startup. It routes ModLog output to a log4j
 * logger, initializes ServerSide with the config directory, and connects a single plugin channel
 * in both directions. Incoming payloads are copied and handed to ServerSide on the server thread,
 * while ServerSide's outgoing sends go out through the same channel. Command registration,
 * end-of-tick updates, disconnects and server stopping are forwarded to StatusCommand and
 * ServerSide as each event fires.
 */
package com.peltatix.playerstatuses.b.mc1_18;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_18.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_18.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v1.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Entry point of the Fabric build for Minecraft 1.18. */
public class PlayerStatusesFabric implements ModInitializer {

    private static final Logger LOGGER = LogManager.getLogger("Player Statuses");

    /** Channel for status messages in both directions. */
    public static final class_2960 CHANNEL_ID = new class_2960("playerstatuses", "status");

    @Override
    public void onInitialize() {
        // Installed before ServerSide.init runs, so messages logged during init already have a
        // destination.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO:
                    LOGGER.info(text);
                    break;
                case WARN:
                    LOGGER.warn(text);
                    break;
                // Any level other than INFO and WARN is logged as an error.
                default:
                    LOGGER.error(text);
                    break;
            }
        });
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        // Client-to-server status messages.
        ServerPlayNetworking.registerGlobalReceiver(
                CHANNEL_ID,
                (server, player, handler, buf, responseSender) -> {
                    // getBytes with an explicit index copies without moving the reader index. The
                    // task runs later on another thread, so it gets its own array instead of
                    // holding the buffer.
                    final byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    // Copy the bytes out of the buffer, then react on the server thread.
                    server.execute(() -> ServerSide.onClientMessage(player, data));
                });
        ServerSide.useSender((player, data) -> {
            // Sends to a player whose client has not registered the channel are dropped silently,
            // so players without the mod receive nothing.
            if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) {
                ServerPlayNetworking.send(player, CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        // Commands.
        CommandRegistrationCallback.EVENT.register((dispatcher, dedicated) -> StatusCommand.register(dispatcher));

        // Lifecycle.
        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerSide.left(handler.field_14140));
        // ServerSide.stop runs when the server begins stopping, not after it has shut down.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
