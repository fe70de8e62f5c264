/*
 * Connects the client half of the mod to Forge. init hands the config folder to ClientSide,
 * registers the settings screen and two key mappings, and gives ClientSide a sender that writes
 * raw bytes to the shared channel toward the server. It also hooks client ticks and player
 * rendering. Server bytes come back through onServerMessage, which PlayerStatusesForge calls after
 * queuing the work on the client.
 */
package com.peltatix.playerstatuses.b.forge_26.forge;

import com.peltatix.playerstatuses.b.forge_26.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_26.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_26.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_26.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_26.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

/** Forge event wiring for the client side (see {@link PlayerStatusesForge}). */
final class ForgeClient {
    private ForgeClient() {}

    /**
     * Called once from PlayerStatusesForge's constructor, and only on the client distribution.
     * channel is the same object the server side sends on, so both directions use one channel id.
     */
    static void init(FMLJavaModLoadingContext context, Path configDir, EventNetworkChannel channel) {
        ClientSide.init(configDir);

        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () ->
                new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));

        // Each mapping is registered with the event and also handed to ClientSide, so ClientSide
        // holds the same KeyMapping instances that Forge tracks.
        RegisterKeyMappingsEvent.BUS.addListener(e -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });

        ClientSide.useSender(data -> {
            // With no active connection, for example before joining a world, the bytes are dropped
            // rather than queued for later.
            if (Minecraft.getInstance().getConnection() != null) {
                // Unpooled.wrappedBuffer shares the given array instead of copying it, so the
                // array's contents at send time are what goes out.
                channel.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), PacketDistributor.SERVER.noArg());
            }
        });

        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> ClientSide.tick(Minecraft.getInstance()));

        // Only player render states (AvatarRenderState) reach ArmPoseRenderer; other living
        // entities render unchanged.
        RenderLivingEvent.Pre.BUS.addListener(e -> {
            LivingEntityRenderState livingState = e.getState();
            if (livingState instanceof AvatarRenderState state) {
                ArmPoseRenderer.apply(state);
            }
        });
        RenderNameTagEvent.BUS.addListener(e -> {
            EntityRenderState entityState = e.getState();
            if (entityState instanceof AvatarRenderState state) {
                OverheadRenderer.submit(state, e.getPoseStack(), e.getNodeCollector(), e.getCameraState().orientation);
            }
        });
    }

    /**
     * PlayerStatusesForge queues this through enqueueWork, so it runs on the main client thread
     * rather than the network thread.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
