/*
 * Wires the client side of the mod into Fabric. ClientSide is initialised with the config
 * directory and given the two registered key bindings. Incoming status payloads are queued onto
 * the client thread, outgoing data is sent only when the server accepts the channel, and
 * ClientSide.tick runs at the end of every client tick.
 */
package com.peltatix.playerstatuses.b.mc1_21_1;

import com.peltatix.playerstatuses.b.mc1_21_1.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_21_1.client.SettingsKey;
import com.peltatix.playerstatuses.b.mc1_21_1.network.StatusPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/** Bootstraps the mod client-side: registers receivers, keybinds, and per-tick update. */
public class PlayerStatusesFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        // Each binding is registered with Fabric first, and the returned binding is what
        // ClientSide keeps.
        ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        FabricPayloads.register();
        ClientPlayNetworking.registerGlobalReceiver(StatusPayload.TYPE,
                (s2c, context) -> {
                    byte[] data = s2c.data();
                    // The byte array is taken from the payload here, and
                    // ClientSide.onServerMessage then runs on the client thread through execute.
                    context.client().execute(() -> ClientSide.onServerMessage(data));
                });

        ClientSide.useSender(data -> {
            // When the server can't take the StatusPayload channel, the data is dropped without an
            // error.
            if (ClientPlayNetworking.canSend(StatusPayload.TYPE)) {
                ClientPlayNetworking.send(new StatusPayload(data));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
    }
}
