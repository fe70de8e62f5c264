/*
 * Connects the client half of the mod to Forge. init prepares ClientSide state from the config
 * directory, exposes the settings screen, registers two key mappings, and gives ClientSide a
 * sender that writes frames to the server over the shared channel. After that, client ticks drive
 * ClientSide.tick, and player rendering passes the model to ArmPoseRenderer. Each name-tag render
 * first decides whether the vanilla name is visible, then calls OverheadRenderer. Frames from the
 * server arrive at onServerMessage through the entry class's channel listener.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.forge;

import com.peltatix.playerstatuses.b.forge_1_21_1.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_1.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_21_1.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_1.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_21_1.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

/** Forge client wiring. */
final class ForgeClient {

    private ForgeClient() {}

    /** Init client state and register the client-only event listeners. */
    static void init(FMLJavaModLoadingContext context, Path configDir, EventNetworkChannel channel) {
        // ClientSide.init runs first so its state exists before any of the listeners registered
        // below can fire.
        ClientSide.init(configDir);
        // The settings screen is offered through the config-screen extension point.
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));
        // Key mappings are registered on the mod event bus.
        context.getModEventBus().addListener((RegisterKeyMappingsEvent e) -> {
            // Each mapping is registered with Forge and then handed to ClientSide, so ClientSide
            // holds the very instance Forge registered.
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        ClientSide.useSender(data -> {
            // Frames are dropped while there is no connection, since there is no server to route
            // them to.
            if (Minecraft.getInstance().getConnection() != null) {
                // The byte array is wrapped into the outgoing buffer, not copied.
                channel.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                        PacketDistributor.SERVER.noArg());
            }
        });

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.getInstance());
            }
        });
        // The cast assumes the renderer's model is a PlayerModel. ArmPoseRenderer adjusts it
        // before the player is drawn, using the frame's partial tick.
        MinecraftForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
                ArmPoseRenderer.apply(e.getEntity(), (PlayerModel<?>) e.getRenderer().getModel(),
                        e.getPartialTick()));
        MinecraftForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            // A denied name tag gets no overhead render at all.
            if (e.getResult() == Event.Result.DENY) {
                return;
            }
            Entity camera = Minecraft.getInstance().getCameraEntity();
            // ALLOW forces the name visible. For DEFAULT, visibility is recomputed: names must be
            // enabled, the entity must want its name shown, and it must not be the camera entity.
            // It must also be within 64 blocks, meaning a squared distance of at most 4096. A null
            // camera skips the distance check.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || (e.getResult() == Event.Result.DEFAULT
                    && Minecraft.renderNames()
                    && e.getEntity().shouldShowName()
                    && e.getEntity() != camera
                    && (camera == null || e.getEntity().distanceToSqr(camera) <= 64.0 * 64.0));
            // OverheadRenderer runs whether or not the name is visible, and nameShown tells it
            // which case applies.
            OverheadRenderer.render(e.getEntity(), nameShown, e.getPoseStack(),
                    e.getMultiBufferSource(), e.getPackedLight(), e.getPartialTick());
        });
    }

    /** Forwards a received status/projection packet into the client state. */
    static void onServerMessage(byte[] data) {
        // Runs inside the work the channel listener enqueues, so ClientSide receives the frame
        // after the network event has returned.
        ClientSide.onServerMessage(data);
    }
}
