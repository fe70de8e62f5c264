/*
 * Connects the client half of the mod to Forge. It loads client settings from the config
 * directory, offers SettingsScreen as the mod's config screen, and registers two key mappings
 * whose instances are handed back to ClientSide. It then installs the sender ClientSide uses for
 * outgoing bytes and forwards end-of-tick, player-render and name-tag events to ClientSide,
 * ArmPoseRenderer and OverheadRenderer. Server payloads come in through onServerMessage.
 * ClientSide.init runs first, so the settings exist before any of these callbacks can fire.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.forge;

import com.peltatix.playerstatuses.b.forge_1_19_4.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_19_4.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_19_4.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_19_4.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_19_4.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkDirection;

import org.apache.commons.lang3.tuple.Pair;

/** Client-only forge wiring, initialised only on the client dist. */
final class ForgeClient {

    private ForgeClient() {}

    /**
     * Called once from the mod constructor, and only on the client dist; channelId must match the
     * channel the server side listens on.
     */
    static void init(Path configDir, ResourceLocation channelId) {
        ClientSide.init(configDir);
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));
        // The key mappings are created inside the registration event on the mod bus. Each instance
        // that is registered is the same one bound into ClientSide, so ClientSide reads the
        // objects the game tracks.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        // Outgoing bytes are wrapped without copying into a play-to-server packet on channelId;
        // when conn is null, the data is dropped.
        ClientSide.useSender(data -> {
            var conn = Minecraft.m_91087_().m_91403_();
            if (conn != null) {
                conn.m_104955_(NetworkDirection.PLAY_TO_SERVER.buildPacket(
                        Pair.of(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0), channelId)
                        .getThis());
            }
        });
        // ClientTickEvent fires in two phases per tick, so the END check keeps ClientSide.tick to
        // one call per tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.m_91087_());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
                ArmPoseRenderer.apply(e.getEntity(), e.getRenderer().m_7200_(),
                        e.getPartialTick()));
        MinecraftForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            // A denied name tag gets no overlay either.
            if (e.getResult() == Event.Result.DENY) return;
            Entity camera = Minecraft.m_91087_().m_91288_();
            // ALLOW always counts as shown. DEFAULT needs every remaining check to pass, including
            // that the entity is not the camera entity and, when a camera exists, that m_20280_
            // against it is at most 64.0 * 64.0 = 4096.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || e.getResult() == Event.Result.DEFAULT
                            && Minecraft.m_91404_()
                                    && e.getEntity().m_6052_()
                                    && e.getEntity() != camera
                                    && (camera == null || e.getEntity().m_20280_(camera) <= 64.0 * 64.0);
            // The overlay is rendered for every tag event that was not denied, with nameShown
            // computed above passed along.
            OverheadRenderer.render(e.getEntity(), nameShown, e.getPoseStack(),
                    e.getMultiBufferSource(), e.getPackedLight());
        });
    }

    /**
     * Runs on the main thread, because PlayerStatusesForge reaches it through the network
     * context's enqueueWork.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
