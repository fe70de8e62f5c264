/*
 * Connects the platform-neutral client logic to Fabric's client runtime. onInitializeClient
 * initialises ClientSide from the config directory and registers two keybindings, handing each to
 * ClientSide. It then sets up the receive path, the send path and a per-tick hook, using the
 * channel the server entry point defines. Received packets are copied into a byte array and
 * processed on the client thread.
 */
package com.peltatix.playerstatuses.b.mc1_17;

import com.peltatix.playerstatuses.b.mc1_17.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_17.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

/**
 * Fabric client entry point. Wires the shared
 * {@link ClientSide} logic to Fabric's events, packets and
 * keybinding registry.
 */
public class PlayerStatusesFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        ClientPlayNetworking.registerGlobalReceiver(PlayerStatusesFabric.CHANNEL_ID,
            (client, handler, buf, responseSender) -> {
                // getBytes copies the readable bytes without advancing the reader index, and the
                // deferred task holds only this copy.
                byte[] data = new byte[buf.readableBytes()];
                buf.getBytes(buf.readerIndex(), data);
                client.execute(() -> ClientSide.onServerMessage(data));
            });

        ClientSide.useSender(data -> {
            // Nothing is sent when the server has not registered the channel.
            if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
                ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID, new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) ClientSide::tick);
    }
}
