/*
 * Wires the shared server logic into Fabric when the mod initializes. ModLog output is routed to
 * an SLF4J logger, and ServerSide is initialised with the config directory. After that the status
 * channel is connected in both directions: incoming payloads are copied to byte arrays and run on
 * the server thread, and outgoing arrays are wrapped into class_2540 buffers. The command, the
 * end-of-tick driver and the disconnect and stopping hooks are registered last.
 */
package com.peltatix.playerstatuses.b.mc1_20_4;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_20_4.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_20_4.server.StatusCommand;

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

/**
 * Server entry point.
 *
 * <p>Bridges the shared status logic to Fabric: logging, the config dir, the wire channel,
 * the status command, the tick driver and the disconnect/stop lifecycle.
 */
public class PlayerStatusesFabric implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    /**
     * The client entry point also uses this id, so both sides agree on one namespace and path for
     * the status payloads.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("playerstatuses", "status");

    @Override
    public void onInitialize() {
        // Any level other than INFO and WARN falls to the default branch and is logged as an
        // error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });

        // ServerSide is initialised before any receiver, tick or lifecycle handler is registered,
        // so none of them can run ahead of it.
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID,
                (server, player, handler, buf, responseSender) -> {
                    // Copy out of the netty buffer before handing off to the server thread.
                    byte[] data = new byte[buf.readableBytes()];
                    // The copy starts at the current reader index and covers exactly the readable
                    // bytes; an exhausted buffer gives an empty array, which is still passed on.
                    buf.method_52952(buf.readerIndex(), data);
                    // The deferred task captures only the copied array and not buf, and it runs on
                    // the server thread rather than the network thread.
                    server.execute(() -> ServerSide.onClientMessage(player, data));
                });

        ServerSide.useSender((player, data) -> {
            // A player whose client has not registered the channel is skipped silently, with no
            // error.
            if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) {
                // Unpooled.wrappedBuffer wraps the given array without copying it.
                ServerPlayNetworking.send(player, CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                StatusCommand.register(dispatcher));

        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        // ServerSide.left receives the disconnecting handler's field_14140.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
                ServerSide.left(handler.field_14140));
        // ServerSide.stop runs once the server begins stopping.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
