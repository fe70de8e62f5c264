/*
 * Client entry that mirrors the server wiring. It initialises ClientSide with the config
 * directory, registers two key bindings and hands each one to ClientSide, and connects the shared
 * play channel in both directions. Incoming payloads are copied to a byte array and handled on the
 * client thread. Outgoing bytes are wrapped and sent only when the server accepts the channel, and
 * ClientSide.tick runs at the end of every client tick.
 */
package com.peltatix.playerstatuses.b.mc1_20_1;

import com.peltatix.playerstatuses.b.mc1_20_1.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_20_1.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

/** Client entry: key bindings, networking and client tick. */
public class PlayerStatusesFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));
        ClientPlayNetworking.registerGlobalReceiver(PlayerStatusesFabric.CHANNEL_ID,
                (client, handler, buf, responseSender) -> {
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    // execute moves handling from the network thread to the client thread, and the
                    // copied array keeps the data valid after the packet buffer is gone.
                    client.execute(() -> ClientSide.onServerMessage(data));
                });
        ClientSide.useSender(data -> {
            // When the server does not accept the channel, the data is dropped silently, so
            // ClientSide can call the sender without first checking the server.
            if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
                ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID, new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });
        ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
    }
}
