/*
 * Connects the client half of the mod to Forge. init gives ClientSide the config directory and
 * registers a settings screen factory and two key mappings. It also gives ClientSide a sender that
 * writes raw bytes to the server over the shared channel, and hooks render events so players get
 * arm poses and overhead rendering. Payloads from the server reach ClientSide through
 * onServerMessage, which PlayerStatusesForge calls from queued work. init must run during mod
 * construction so its mod-bus listener is registered before key mappings are collected.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.forge;

import com.peltatix.playerstatuses.b.forge_1_21_5.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_5.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_21_5.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_5.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_21_5.client.SettingsScreen;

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
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

final class ForgeClient {
    private ForgeClient() {}

    static void init(FMLJavaModLoadingContext context, Path configDir, EventNetworkChannel channel) {
        ClientSide.init(configDir);

        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));

        // Each key is registered with Forge and also handed to ClientSide, so ClientSide holds the
        // same instances Forge tracks.
        context.getModEventBus().addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });

        ClientSide.useSender(data -> {
            // With no connection there is nowhere to send, so the data is dropped rather than
            // queued.
            if (Minecraft.getInstance().getConnection() == null) return;
            // Netty's wrappedBuffer shares the given array instead of copying it.
            channel.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), PacketDistributor.SERVER.noArg());
        });

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            // Only the end phase is handled, so ClientSide ticks once per client tick.
            if (event.phase == TickEvent.Phase.END) ClientSide.tick(Minecraft.getInstance());
        });
        MinecraftForge.EVENT_BUS.addListener((RenderLivingEvent.Pre<?, ?, ?> event) -> {
            if (event.getState() instanceof PlayerRenderState state) {
                // Only player render states are touched; other living entities pass through
                // unchanged.
                ArmPoseRenderer.apply(state);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((RenderNameTagEvent event) -> {
            // Name tags that another handler has denied or canceled are skipped, so the overhead
            // rendering follows the same suppression.
            if (event.getResult() == Event.Result.DENY || event.isCanceled()) return;
            if (event.getState() instanceof PlayerRenderState state) {
                OverheadRenderer.render(state, event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
            }
        });
    }

    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
