/*
 * Registers the server half of the mod with Fabric at startup. Core log output goes to an SLF4J
 * logger, and the server side is initialised with the config directory before any handler is
 * registered. Incoming channel packets are copied and passed to ServerSide on the server thread,
 * and outgoing bytes are wrapped into packets by the sender lambda given to ServerSide. The
 * command, end-of-tick, disconnect and stopping callbacks all forward to ServerSide or
 * StatusCommand.
 */
package com.peltatix.playerstatuses.b.mc1_19;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_19.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_19.server.StatusCommand;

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
 * Fabric entry point. Wires the raw-bytes status channel, the command, the server
 * tick and the connection and lifecycle events to the server side.
 */
public class PlayerStatusesFabric implements ModInitializer {

	/**
	 * Every message forwarded from the shared core is logged under this one logger name.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
	/** The status channel, raw bytes on the wire. */
	public static final class_2960 CHANNEL_ID = new class_2960("playerstatuses", "status");

	@Override
	public void onInitialize() {
		// Route the shared core's diagnostic channel to this loader's logger at the
		// right level, before anything else logs.
		ModLog.use((level, text) -> {
			switch (level) {
				case INFO -> LOGGER.info(text);
				case WARN -> LOGGER.warn(text);
				// Catches every level other than INFO and WARN, so any such level is logged as an
				// error.
				default -> LOGGER.error(text);
			}
		});
		// Point the server side at the Fabric config directory.
		ServerSide.init(FabricLoader.getInstance().getConfigDir());
		// Server: a client sent us a message. The buffer arrives on the network thread,
		// so copy its bytes and apply them on the server thread.
		ServerPlayNetworking.registerGlobalReceiver(CHANNEL_ID, (server, player, handler, buf, responseSender) -> {
			byte[] data = new byte[buf.readableBytes()];
			// getBytes with an explicit index copies the readable bytes without moving the reader
			// index; for example, 12 readable bytes fill a 12-byte array.
			buf.getBytes(buf.readerIndex(), data);
			// The task captures only the copied array, so onClientMessage runs later on the server
			// thread and never touches the network buffer.
			server.execute(() -> ServerSide.onClientMessage(player, data));
		});
		// The server-side sender: reaches the player it is handed, if that player can receive the channel.
		ServerSide.useSender((player, data) -> {
			// wrappedBuffer shares the caller's array rather than copying it. When the player
			// cannot receive the channel, the data is dropped without error.
			if (ServerPlayNetworking.canSend(player, CHANNEL_ID)) ServerPlayNetworking.send(player, CHANNEL_ID, new class_2540(Unpooled.wrappedBuffer(data)));
		});
		// The registry access and environment are ignored, so the command is registered in every
		// environment.
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));
		// ServerSide.tick runs once at the end of every server tick.
		ServerTickEvents.END_SERVER_TICK.register(ServerSide::tick);
		// Tell the server side a player left.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerSide.left(handler.field_14140));
		// Stop the server side as the server stops.
		ServerLifecycleEvents.SERVER_STOPPING.register(server -> ServerSide.stop());
	}
}
