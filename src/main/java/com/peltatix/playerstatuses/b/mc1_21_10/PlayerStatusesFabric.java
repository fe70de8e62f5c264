/*
 * Fabric server entry point that connects ServerSide to loader events. ModLog is pointed at an
 * SLF4J logger first so the steps after it log there. ServerSide then loads from the config
 * directory, the payload type is registered, and StatusPayload bytes are bridged in both
 * directions. Commands, the end of each server tick, disconnects and server stop are all forwarded
 * to ServerSide.
 */
package com.peltatix.playerstatuses.b.mc1_21_10;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.mc1_21_10.network.StatusPayload;
import com.peltatix.playerstatuses.b.mc1_21_10.server.ServerSide;
import com.peltatix.playerstatuses.b.mc1_21_10.server.StatusCommand;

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
		ModLog.use( (level, text) -> {
			// Every level other than INFO and WARN is logged as an error.
			switch (level) {
			case INFO -> LOGGER.info(text);
			case WARN -> LOGGER.warn(text);
			default -> LOGGER.error(text);
			}
		});
		
		ServerSide.init(FabricLoader.getInstance().getConfigDir());
		
		FabricPayloads.register();
		
		// Player and bytes are read inside the handler, and the ServerSide call is queued through
		// server().execute so it runs as a task on the server's executor rather than inline.
		ServerPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, context) -> {
			class_3222 player = context.player();
			byte[] data = payload.data();
			context.server().execute( () -> ServerSide.onClientMessage(player, data));
		});
		
		ServerSide.useSender( (player, data) -> {
			// canSend is true only if the player's client registered this payload type, so players
			// without it are skipped and nothing is thrown.
			if (ServerPlayNetworking.canSend(player, StatusPayload.TYPE)) {
				ServerPlayNetworking.send(player, new StatusPayload(data));
			}
			
		});
		
		CommandRegistrationCallback.EVENT.register( (dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));
		// The cast selects the EndTick functional interface for the method reference.
		ServerTickEvents.END_SERVER_TICK.register( (ServerTickEvents.EndTick) ServerSide::tick);
		ServerPlayConnectionEvents.DISCONNECT.register( (handler, server) -> ServerSide.left(handler.field_14140));
		ServerLifecycleEvents.SERVER_STOPPING.register( server -> ServerSide.stop());
		
	}
	
	
}
