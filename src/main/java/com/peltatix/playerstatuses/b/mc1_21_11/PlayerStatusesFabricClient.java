/*
 * Client entry point that initializes ClientSide with the config directory and registers two key
 * bindings with Fabric, handing each returned binding to ClientSide. It then registers payload
 * types and connects server messages, which are re-posted to the client thread. Outgoing sends are
 * skipped when the server cannot receive StatusPayload, and ClientSide.tick is hooked to run at
 * the end of each client tick.
 */
package com.peltatix.playerstatuses.b.mc1_21_11;

import com.peltatix.playerstatuses.b.mc1_21_11.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_21_11.client.SettingsKey;
import com.peltatix.playerstatuses.b.mc1_21_11.network.StatusPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

public class PlayerStatusesFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());

        ClientSide.bindSettingsKey(
                KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(
                KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        FabricPayloads.register();

        // A server message landed - get back onto the client thread before touching the world.
        ClientPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE, (payload, context) -> {
            byte[] data = payload.data();
            // The bytes are captured before execute, so onServerMessage runs on the client thread
            // with the payload's data.
            context.client().execute(() -> ClientSide.onServerMessage(data));
        });

        // Shared code hands us what to send; we deliver only if the server can take it.
        ClientSide.useSender(data -> {
            // When the server has no StatusPayload channel, outgoing data is dropped without an
            // error.
            if (ClientPlayNetworking.canSend(StatusPayload.TYPE)) {
                ClientPlayNetworking.send(new StatusPayload(data));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
    }
}
