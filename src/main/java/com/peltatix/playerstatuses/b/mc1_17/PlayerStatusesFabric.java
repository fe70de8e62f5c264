/*
 * Connects the platform-neutral server logic to the Fabric server runtime at startup. onInitialize
 * first routes shared log output to a log4j logger and initialises ServerSide with the config
 * directory. It then registers the packet receiver and outbound sender on one channel, the status
 * command, a per-tick hook, disconnect handling and shutdown. Incoming packets are copied and
 * handed to ServerSide on the server thread. Outgoing byte arrays are wrapped into packet buffers
 * only for players who can receive the channel.
 */
package com.peltatix.playerstatuses.b.mc1_17;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_17.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_17.server.StatusCommand;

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
 * Fabric entry point. Wires the shared {@link ServerSide}
 * logic to Fabric's events and packet registries.
 */
public class PlayerStatusesFabric implements ModInitializer {
    private static final Logger LOGGER = LogManager.getLogger("Player Statuses");

    /** The status channel. */
    public static final class_2960 CHANNEL_ID =
        new class_2960("playerstatuses", "status");

    @Override
    public void onInitialize() {
        // Any level other than INFO or WARN is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO: LOGGER.info(text); break;
                case WARN: LOGGER.warn(text); break;
                default:   LOGGER.error(text); break;
            }
        });

        // ServerSide is initialised before any callback is registered, so it is ready before
        // packets, ticks or commands can reach it.
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (server, player, handler, buf, responseSender) -> {
            // Copy out of the shared buffer before hopping to the server thread.
            byte[] data = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), data);
            server.execute(() -> ServerSide.onClientMessage(player, data));
        });

        ServerSide.useSender((player, data) -> {
            // Players whose client has not registered the channel are skipped, so sending to them
            // does nothing.
            if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) {
                ServerPlayNetworking.send(player, CHANNEL_ID, new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, dedicated) -> StatusCommand.register(dispatcher));
        ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) ServerSide::tick);
        // The disconnecting handler's player field tells ServerSide which player left.
        ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (handler, server) -> ServerSide.left(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
