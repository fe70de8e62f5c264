/*
 * Server entrypoint that connects Fabric's events and the playerstatuses:status channel to
 * ServerSide. It routes ModLog output to a log4j logger and initializes ServerSide with the config
 * directory. It then registers the receiver for incoming messages and installs the sender that
 * ServerSide uses for outgoing bytes. Command registration, end-of-tick, disconnect and
 * server-stopping events are forwarded to StatusCommand and ServerSide.
 */
package com.peltatix.playerstatuses.b.mc1_16;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_16.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_16.server.StatusCommand;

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

/**
 * Fabric mod entrypoint: wires logging, networking, commands and server events
 * to the server side of the mod.
 */
public class PlayerStatusesFabric implements ModInitializer {
    private static final Logger LOGGER = LogManager.getLogger("Player Statuses");
    /**
     * Shared with the client entrypoint, so both sides register the same channel id.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("playerstatuses", "status");

    @Override
    public void onInitialize() {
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

        // Runs before any handler is registered, so ServerSide is set up before a message, tick or
        // command can reach it.
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID,
                (ServerPlayNetworking.PlayChannelHandler) (server, player, handler, buf, sender) -> {
                    // getBytes copies the readable bytes and leaves the reader index untouched, so
                    // the task queued for later owns its own array instead of the network buffer.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    // server.execute moves handling onto the server thread, the same thread that
                    // later runs ServerSide.tick at each end of tick.
                    server.execute(() -> ServerSide.onClientMessage(player, data));
                });

        ServerSide.useSender((player, data) -> {
            // Players whose client has not registered the channel are silently skipped.
            if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) {
                ServerPlayNetworking.send(player, CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        CommandRegistrationCallback.EVENT.register(
                (CommandRegistrationCallback) (dispatcher, dedicated) -> StatusCommand.register(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) ServerSide::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (ServerPlayConnectionEvents.Disconnect) (handler, server) -> ServerSide.left(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPING.register((ServerLifecycleEvents.ServerStopping) server -> ServerSide.stop());
    }
}
