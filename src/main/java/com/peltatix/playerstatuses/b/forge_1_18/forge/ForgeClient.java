/*
 * Connects the client half of the mod to Forge. init hands the config directory to ClientSide and
 * registers a settings screen factory. It registers two key mappings during client setup and
 * installs a sender that wraps outgoing byte frames in play-to-server packets on the given
 * channel. It also hooks the client tick, player render and nameplate events to ClientSide,
 * ArmPoseRenderer and OverheadRenderer. Frames from the server arrive through onServerMessage,
 * which the common entry point queues on the main thread. init must run once, on the client only,
 * before any of these events fire.
 */
package com.peltatix.playerstatuses.b.forge_1_18.forge;

import com.peltatix.playerstatuses.b.forge_1_18.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_18.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_18.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_18.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_18.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.ClientRegistry;
import net.minecraftforge.client.ConfigGuiHandler;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Client-only wiring for the Forge adapter.
 */
final class ForgeClient {

    private ForgeClient() {
    }

    /**
     * channelId must be the same id the common entry point registers its channel under, because
     * outgoing frames are built against it.
     */
    static void init(Path configDir, ResourceLocation channelId) {
        ClientSide.init(configDir);
        ModLoadingContext.get().registerExtensionPoint(ConfigGuiHandler.ConfigGuiFactory.class,
                () -> new ConfigGuiHandler.ConfigGuiFactory((mc, parent) -> new SettingsScreen(parent)));

        // Key registration runs in enqueueWork, after client setup. Each key is handed to
        // ClientSide only after it has been registered.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> {
            KeyMapping key = SettingsKey.create();
            ClientRegistry.registerKeyBinding(key);
            ClientSide.bindSettingsKey(key);

            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            ClientRegistry.registerKeyBinding(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        }));

        // When there is no connection yet, conn is null and the frame is dropped, not queued.
        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
            if (conn != null) {
                conn.m_104955_(NetworkDirection.PLAY_TO_SERVER.buildPacket(
                        Pair.of(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0), channelId).getThis());
            }
        });

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // Only the END phase is used, so ClientSide.tick runs once per client tick rather than
            // twice.
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.m_91087_());
            }
        });

        // The cast assumes the renderer's model is a PlayerModel; any other model type would throw
        // ClassCastException here.
        MinecraftForge.EVENT_BUS.addListener((RenderPlayerEvent.Post e) -> ArmPoseRenderer.apply(
                e.getPlayer(), (PlayerModel<?>) e.getRenderer().m_7200_(), e.getPartialTick()));

        MinecraftForge.EVENT_BUS.addListener((RenderNameplateEvent e) -> {
            // DENY means another listener has hidden the nameplate, so no overhead card is drawn
            // either.
            if (e.getResult() == Event.Result.DENY) {
                return;
            }
            Entity camera = Minecraft.m_91087_().m_91288_();
            // ALLOW forces the name on. DEFAULT requires the client check, the entity's own check,
            // that the entity is not the camera entity and, when a camera exists, a value from
            // m_20280_ of at most 4096. For example, the camera entity itself always gets false.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || (e.getResult() == Event.Result.DEFAULT
                        && Minecraft.m_91404_()
                        && e.getEntity().m_6052_()
                        && e.getEntity() != camera
                        && (camera == null || e.getEntity().m_20280_(camera) <= 4096.0D));
            // Forwarded even when the name itself is hidden.
            OverheadRenderer.render(e.getEntity(), nameShown,
                    e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
        });
    }

    /**
     * A thin hop from the network handler to ClientSide; the caller has already moved it onto the
     * main thread.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
