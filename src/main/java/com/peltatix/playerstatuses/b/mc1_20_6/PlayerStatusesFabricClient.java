/*
 * Sets up the client half of the mod. It initialises ClientSide from the config directory,
 * registers the settings and holo ping key bindings, and registers the payload types. It then
 * connects ClientSide to the network and to the end of every client tick. Bytes from the server
 * reach ClientSide.onServerMessage on the client thread.
 */
package com.peltatix.playerstatuses.b.mc1_20_6;

import com.peltatix.playerstatuses.b.mc1_20_6.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_20_6.client.SettingsKey;
import com.peltatix.playerstatuses.b.mc1_20_6.network.StatusPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;

/** Fabric client entry point: keybinds, networking and client ticking. */
public class PlayerStatusesFabricClient implements ClientModInitializer {

  @Override
  public void onInitializeClient() {
    ClientSide.init(FabricLoader.getInstance().getConfigDir());
    // Settings key; rebindable in Controls.
    ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
    // Holo ping key.
    ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

    // Payload types are registered from both entry points.
    FabricPayloads.register();

    ClientPlayNetworking.registerGlobalReceiver(
        StatusPayload.TYPE,
        (payload, context) -> {
          final byte[] data = payload.data();
          // execute hands the bytes from the network thread to the client thread before ClientSide
          // touches them.
          context.client().execute(() -> ClientSide.onServerMessage(data));
        });

    ClientSide.useSender(
        data -> {
          // When the connected server cannot accept this payload type, the data is dropped without
          // an error.
          if (ClientPlayNetworking.canSend(StatusPayload.TYPE)) {
            ClientPlayNetworking.send(new StatusPayload(data));
          }
        });

    ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
  }
}
