/*
 * Client entry point that mirrors the server side. It initialises ClientSide with the config
 * directory and registers two key bindings from SettingsKey, handing each to ClientSide. It
 * listens on the same CHANNEL_ID, copying each payload and running ClientSide.onServerMessage on
 * the client thread. Outgoing data is sent only when the server accepts the channel, and
 * ClientSide.tick runs at the end of every client tick.
 */
package com.peltatix.playerstatuses.b.mc1_19_4;

import com.peltatix.playerstatuses.b.mc1_19_4.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_19_4.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

public class PlayerStatusesFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        ClientPlayNetworking.registerGlobalReceiver(PlayerStatusesFabric.CHANNEL_ID,
                (client, handler, buf, responseSender) -> {
                    // The payload is copied from the absolute reader index, so the deferred task
                    // below does not depend on the buffer staying alive.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    client.execute(() -> ClientSide.onServerMessage(data));
                });

        ClientSide.useSender(data -> {
            // When the server has not registered the channel, the message is dropped.
            if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
                ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> ClientSide.tick(client));
    }
}
