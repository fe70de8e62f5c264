/*
 * Client counterpart of the server entrypoint. It initializes ClientSide with the config directory
 * and registers two key bindings, handing the registered instances to ClientSide. It then connects
 * the shared channel in both directions and forwards every end of client tick to ClientSide.tick.
 */
package com.peltatix.playerstatuses.b.mc1_16;

import com.peltatix.playerstatuses.b.mc1_16.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_16.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

/**
 * Client entrypoint: wires key bindings, networking and client ticks to the
 * client side of the mod.
 */
public class PlayerStatusesFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {

        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        ClientPlayNetworking.registerGlobalReceiver(PlayerStatusesFabric.CHANNEL_ID,
                (ClientPlayNetworking.PlayChannelHandler) (client, handler, buf, sender) -> {
                    // The bytes are copied out before client.execute hands them to the client
                    // thread, as the server receiver also does.
                    byte[] data = new byte[buf.readableBytes()];
                    buf.getBytes(buf.readerIndex(), data);
                    client.execute(() -> ClientSide.onServerMessage(data));
                });

        ClientSide.useSender((data) -> {
            // Nothing is sent when the connected server has not registered the channel.
            if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
                ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        ClientTickEvents.END_CLIENT_TICK.register((ClientTickEvents.EndTick) ClientSide::tick);
    }

}
