/*
 * Wires the client half of the mod into Forge. It starts the shared client core with the config
 * directory, exposes a settings screen and registers two key mappings. Outgoing bytes go to the
 * server over the channel that PlayerStatusesForge hands in. Per-tick work and rendering of player
 * arm poses and overhead statuses are hooked to Forge events. Incoming server bytes arrive through
 * onServerMessage after the common listener has queued them onto the main thread.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.forge;

import com.peltatix.playerstatuses.b.forge_1_21_8.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_8.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_21_8.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_8.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_21_8.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

/**
 * Forge 1.21.8 client wiring — loaded only on the physical client, so the vanilla classes it
 * touches never link on a dedicated server.
 */
final class ForgeClient {

    private ForgeClient() {
    }

    /**
     * ClientSide.init runs first so the core has its config location before any listener below can
     * call into it; the key mapping listener fires later, when Forge raises the mod bus event.
     */
    static void init(FMLJavaModLoadingContext context, Path configDir, EventNetworkChannel channel) {
        ClientSide.init(configDir);
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));
        RegisterKeyMappingsEvent.getBus(context.getModBusGroup())
                .addListener((RegisterKeyMappingsEvent e) -> {
                    KeyMapping key = SettingsKey.create();
                    e.register(key);
                    // Each mapping is handed to ClientSide after registration, so the core holds
                    // the same instance that Forge registered.
                    ClientSide.bindSettingsKey(key);
                    KeyMapping holoPingKey = SettingsKey.createHoloPing();
                    e.register(holoPingKey);
                    ClientSide.bindHoloPingKey(holoPingKey);
                });
        ClientSide.useSender(data -> {
            // Without a live connection the bytes are dropped rather than queued.
            if (Minecraft.getInstance().getConnection() != null) {
                channel.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), PacketDistributor.SERVER.noArg());
            }
        });
        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> ClientSide.tick(Minecraft.getInstance()));
        // Arm pose applies to player models only; other models are left untouched.
        RenderLivingEvent.Pre.BUS.addListener(e -> {
            var living = e.getState();
            if (living instanceof PlayerRenderState state) {
                ArmPoseRenderer.apply(state);
            }
        });
        // Overhead status rendering for players, hooked into the name tag render event.
        RenderNameTagEvent.BUS.addListener(e -> {
            var entityState = e.getState();
            if (entityState instanceof PlayerRenderState state) {
                // Only player render states reach the overhead renderer, which draws with the name
                // tag's pose stack, buffer source and packed light and so shares the tag's
                // transform and lighting.
                OverheadRenderer.render(state, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
            }
        });
    }

    /**
     * Called on the main thread from the channel listener in PlayerStatusesForge, which routes
     * here only on the physical client.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
