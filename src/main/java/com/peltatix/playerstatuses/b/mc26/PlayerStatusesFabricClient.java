/*
 * Client-side Fabric entry point. It initializes ClientSide from the config directory, registers
 * the settings and holo-ping key mappings, registers the payload type and hooks ClientSide to the
 * network and to the end of each client tick. Incoming payload bytes reach
 * ClientSide.onServerMessage through client.execute. Outgoing bytes are dropped when the connected
 * server cannot receive the payload type.
 */
package com.peltatix.playerstatuses.b.mc26;

import com.peltatix.playerstatuses.b.neoforge_26.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_26.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_26.network.StatusPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

public class PlayerStatusesFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        ClientSide.bindSettingsKey(KeyMappingHelper.registerKeyMapping(SettingsKey.create()));
        ClientSide.bindHoloPingKey(KeyMappingHelper.registerKeyMapping(SettingsKey.createHoloPing()));

        FabricPayloads.register();
        ClientPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, context) -> {
            byte[] data = payload.data();
            context.client().execute(() -> ClientSide.onServerMessage(data));
        });
        ClientSide.useSender(data -> {
            if (ClientPlayNetworking.canSend(StatusPayload.TYPE)) {
                ClientPlayNetworking.send(new StatusPayload(data));
            }
        });

        // The cast picks the EndTick listener type for the method reference.
        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) ClientSide::tick);
    }
}
