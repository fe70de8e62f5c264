/*
 * Mirrors the server entry point on the client. It initialises ClientSide from the config
 * directory, registers two key bindings and hands them to ClientSide, and installs a receiver that
 * copies channel bytes and applies them on the client thread. It then gives ClientSide a sender
 * and runs ClientSide.tick after every client tick, reusing the channel id declared by the server
 * entry point.
 */
package com.peltatix.playerstatuses.b.mc1_19;

import com.peltatix.playerstatuses.b.mc1_19.client.ClientSide;
import com.peltatix.playerstatuses.b.mc1_19.client.SettingsKey;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;

/**
 * Client entry point. Wires the key bindings, the status channel and the per-tick
 * client work.
 */
public class PlayerStatusesFabricClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		// Set up the client side from the config directory.
		ClientSide.init(FabricLoader.getInstance().getConfigDir());
		// The binding returned by registration is the one handed over, so ClientSide holds the
		// registered instance.
		ClientSide.bindSettingsKey(KeyBindingHelper.registerKeyBinding(SettingsKey.create()));
		ClientSide.bindHoloPingKey(KeyBindingHelper.registerKeyBinding(SettingsKey.createHoloPing()));
		// Client: the server sent us a message. Same copy-bytes-then-apply-on-the-
		// client-thread handling as the server side.
		ClientPlayNetworking.registerGlobalReceiver(PlayerStatusesFabric.CHANNEL_ID, (client, handler, buf, responseSender) -> {
			// Sized to the readable bytes, so the later getBytes copies exactly that many.
			byte[] data = new byte[buf.readableBytes()];
			buf.getBytes(buf.readerIndex(), data);
			client.execute(() -> ClientSide.onServerMessage(data));
		});
		// The client-side sender reports to the server over the channel, if the server accepts it.
		ClientSide.useSender(data -> {
			// When the server does not accept the channel, nothing is sent and the data is
			// silently dropped.
			if (ClientPlayNetworking.canSend(PlayerStatusesFabric.CHANNEL_ID)) {
				ClientPlayNetworking.send(PlayerStatusesFabric.CHANNEL_ID, new class_2540(Unpooled.wrappedBuffer(data)));
			}
		});
		// Runs once at the end of every client tick.
		ClientTickEvents.END_CLIENT_TICK.register(ClientSide::tick);
	}
}
