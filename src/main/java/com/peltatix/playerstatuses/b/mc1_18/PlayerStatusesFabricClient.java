/*
 * Wires the client half of the mod at startup. It initializes ClientSide with the config
 * directory, registers two key bindings and hands them to ClientSide, and links the channel that
 * the server entry point defines. Server payloads are copied and handled on the client thread.
 * ClientSide's outgoing data is sent only when the server accepts the channel, and ClientSide.tick
 * runs at the end of every client tick.
 */
package com.peltatix.playerstatuses.b.mc1_18;

import com.peltatix.playerstatuses.b.mc1_18.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_18.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

/** Client entry point of the Fabric build for Minecraft 1.18. */
public class PlayerStatusesFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        // Each binding is registered with Fabric first, and the binding Fabric returns is the one
        // ClientSide keeps.
        ClientSide.bindSettingsKey(
                KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(
                KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        // Server-to-client status messages.
        ClientPlayNetworking.registerGlobalReceiver(
                PlayerStatusesFabric.CHANNEL_ID,
                (client, handler, buf, responseSender) -> {
                    // The handler runs later on the client thread, so it receives a private copy
                    // rather than the network buffer.
                    final byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    // Copy the bytes out of the buffer, then react on the client thread.
                    client.execute(() -> ClientSide.onServerMessage(data));
                });
        ClientSide.useSender(data -> {
            // When the connected server has not registered the channel, outgoing data is discarded
            // instead of sent.
            if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
                ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
    }
}
