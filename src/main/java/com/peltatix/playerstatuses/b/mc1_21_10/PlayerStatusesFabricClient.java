/*
 * Fabric client entry point that mirrors the server setup. ClientSide loads from the config
 * directory, two key bindings built by SettingsKey are registered with Fabric and handed to
 * ClientSide, and StatusPayload bytes are bridged in both directions. ClientSide.tick runs at the
 * end of every client tick.
 */
package com.peltatix.playerstatuses.b.mc1_21_10;

import com.peltatix.playerstatuses.b.mc1_21_10.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_21_10.client.SettingsKey;
import com.peltatix.playerstatuses.b.mc1_21_10.network.StatusPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

public class PlayerStatusesFabricClient implements ClientModInitializer {
	
	@Override
	public void onInitializeClient() {
		
		ClientSide.init(FabricLoader.getInstance().getConfigDir());
		ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
		ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));
		FabricPayloads.register();
		
		// Incoming bytes are queued on the client executor, so ClientSide.onServerMessage runs as
		// a client task and not inside the network callback.
		ClientPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, context) -> {
			byte[] data = payload.data();
			context.client().execute( () -> ClientSide.onServerMessage(data));
		});
		
		ClientSide.useSender( data -> {
			// On a server that has not registered this payload type, canSend is false and outgoing
			// data is dropped.
			if (ClientPlayNetworking.canSend(StatusPayload.TYPE)) {
				ClientPlayNetworking.send(new StatusPayload(data));
			}
			
		});
		
		ClientTickEvents.END_CLIENT_TICK.register( (ClientTickEvents.EndTick) ClientSide::tick);
	}
	
	
}
