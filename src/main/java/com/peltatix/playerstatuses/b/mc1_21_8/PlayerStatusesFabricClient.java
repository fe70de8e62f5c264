/*
 * Client counterpart of the server setup. It loads client settings from the config directory and
 * registers the settings and holo-ping key bindings with Fabric. It also links the status payload
 * channel to ClientSide both ways. Payloads from the server are queued onto the client before
 * ClientSide handles them. Outgoing bytes are sent only when the payload type can be sent, and
 * ClientSide.tick runs at the end of every client tick.
 */
package com.peltatix.playerstatuses.b.mc1_21_8;

import com.peltatix.playerstatuses.b.mc1_21_8.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_21_8.client.SettingsKey;
import com.peltatix.playerstatuses.b.mc1_21_8.network.StatusPayload;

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
        ClientPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE,
            (ClientPlayNetworking.PlayPayloadHandler<StatusPayload>) (payload, ctx) -> {
                byte[] data = payload.data();
                ctx.client().execute(() -> ClientSide.onServerMessage(data));
            });
        ClientSide.useSender(bytes -> {
            if (ClientPlayNetworking.canSend(StatusPayload.TYPE)) {
                ClientPlayNetworking.send(new StatusPayload(bytes));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
    }
}
