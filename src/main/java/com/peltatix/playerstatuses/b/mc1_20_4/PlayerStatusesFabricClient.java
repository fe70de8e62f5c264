/*
 * Connects the loader-neutral ClientSide controller to Fabric when the client starts. ClientSide
 * is initialised with the config directory first, then receives the two registered key bindings.
 * After that the shared channel is wired in both directions and the end-of-tick driver is
 * registered. Incoming data is copied and processed on the client thread, and outgoing data is
 * dropped when the server cannot take the channel.
 */
package com.peltatix.playerstatuses.b.mc1_20_4;

import com.peltatix.playerstatuses.b.mc1_20_4.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_20_4.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

/**
 * Client entry point.
 *
 * <p>The {@link ClientSide} controller is loader-agnostic; this just wires it to Fabric: the
 * settings and holo-ping keybinds, the channel send/receive, and the tick driver.
 */
public class PlayerStatusesFabricClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientSide.init(FabricLoader.getInstance().getConfigDir());
        // KeyBindingHelper returns the registered binding, and that binding is what ClientSide
        // keeps, so both keys are bound only after init.
        ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
        ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));

        // Receive the server's snapshot - copy out of the (netty) buffer before
        // the handoff, since its lifetime isn't ours.
        ClientPlayNetworking.registerGlobalReceiver(PlayerStatusesFabric.CHANNEL_ID,
                (client, handler, buf, responseSender) -> {
                    byte[] data = new byte[buf.readableBytes()];
                    // Exactly the readable bytes are copied, starting at the reader index, so the
                    // lambda below never touches buf.
                    buf.method_52952(buf.readerIndex(), data);
                    // client.execute runs the handling on the client thread rather than the
                    // network thread.
                    client.execute(() -> ClientSide.onServerMessage(data));
                });

        ClientSide.useSender(data -> {
            // If the server has not registered the channel, the payload is dropped silently.
            if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
                ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID,
                        new class_2540(Unpooled.wrappedBuffer(data)));
            }
        });

        // ClientSide.tick runs at the end of every client tick.
        ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
    }
}
