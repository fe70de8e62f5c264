/*
 * Server entry point that connects the shared ServerSide logic to Fabric. It first sends mod
 * logging to an SLF4J logger and initialises ServerSide with the config directory, then registers
 * the play channel and the sender that ServerSide uses for outgoing bytes. Incoming payloads are
 * copied and handled on the server thread. The status command, the end of each server tick, player
 * disconnects and server shutdown are all passed on to ServerSide.
 */
package com.peltatix.playerstatuses.b.mc1_20_1;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_20_1.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_20_1.server.StatusCommand;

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

/** Fabric 1.20.1 mod entry. */
public class PlayerStatusesFabric implements ModInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
    /**
     * One channel id carries both directions, and the client entry reuses this constant, so both
     * sides always agree on the namespace and path.
     */
    public static final class_2960 CHANNEL_ID = new class_2960("playerstatuses", "status");

    @Override
    public void onInitialize() {
        // INFO and WARN keep their levels, and every other level is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO:
                    LOGGER.info(text);
                    break;
                case WARN:
                    LOGGER.warn(text);
                    break;
                default:
                    LOGGER.error(text);
                    break;
            }
        });
        ServerSide.init(FabricLoader.getInstance().getConfigDir());

        ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID,
                (server, player, handler, buf, responseSender) -> {
                    // The readable bytes are copied into an array before the work is handed off,
                    // so the queued task holds its own data rather than the packet buffer.
                    // getBytes at readerIndex copies every readable byte without advancing the
                    // reader index.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    // execute defers handling to the server thread, so onClientMessage runs there
                    // rather than on the network thread that received the packet.
                    server.execute(() -> ServerSide.onClientMessage(player, data));
                });

        ServerSide.useSender((player, data) -> {
            // If the player's client has not registered the channel, canSend is false and the
            // message is dropped without error.
            if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) {
                ServerPlayNetworking.send(player, CHANNEL_ID, new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                StatusCommand.register(dispatcher));

        ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> ServerSide.left(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
    }
}
