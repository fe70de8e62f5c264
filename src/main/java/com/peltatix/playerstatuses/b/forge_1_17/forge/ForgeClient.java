/*
 * Wires the client half of the mod into Forge. Outgoing status bytes from ClientSide leave through
 * the sender lambda as packets on channelId, and incoming bytes come back through onServerMessage,
 * which PlayerStatusesForge calls from its channel listener. Each client tick calls
 * ClientSide.tick. Render events pass the player model to ArmPoseRenderer and nameplate data to
 * OverheadRenderer, so ClientSide state feeds what is drawn.
 */
package com.peltatix.playerstatuses.b.forge_1_17.forge;

import com.peltatix.playerstatuses.b.forge_1_17.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_17.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_17.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_17.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_17.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fmlclient.ConfigGuiHandler;
import net.minecraftforge.fmlclient.registry.ClientRegistry;
import net.minecraftforge.fmllegacy.network.NetworkDirection;

import org.apache.commons.lang3.tuple.Pair;

//Client-only setup for the Forge loader: initialises ClientSide, registers
//the config gui, the key bindings, the client -> server sender and the
//tick and render listeners. Holds every client-only class reference so it
//may only be called on a client.
final class ForgeClient {

    private ForgeClient() {}

    static void init(Path configDir, ResourceLocation channelId) {
        // Runs before any listener is registered, so ClientSide has its config directory before
        // the first tick or render reaches it.
        ClientSide.init(configDir);

        //config gui
        ModLoadingContext.get().registerExtensionPoint(ConfigGuiHandler.ConfigGuiFactory.class,
                () -> new ConfigGuiHandler.ConfigGuiFactory((mc, parent) -> new SettingsScreen(parent)));
        // Key mappings are built inside enqueueWork of the client setup event, so registration
        // runs as queued setup work rather than on the constructor's thread. The same KeyMapping
        // objects are handed to ClientSide, so it polls the registered instances.
        FMLJavaModLoadingContext.get().getModEventBus().addListener((FMLClientSetupEvent e) -> e.enqueueWork(() -> {
            KeyMapping key = SettingsKey.create();
            ClientRegistry.registerKeyBinding(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            ClientRegistry.registerKeyBinding(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        }));

        //client -> server packets
        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.m_91087_().m_91403_();
            // With no connection the data is dropped, not queued, so anything sent before joining
            // a server is lost.
            if (conn != null) {
                conn.m_104955_(NetworkDirection.PLAY_TO_SERVER.buildPacket(
                        Pair.of(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0), channelId).getThis());
            }
        });

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // ClientTickEvent fires in both START and END phases; filtering on END makes
            // ClientSide.tick run once per tick.
            if (e.phase == TickEvent.Phase.END) ClientSide.tick(Minecraft.m_91087_());
        });
        MinecraftForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
                ArmPoseRenderer.apply(e.getPlayer(), e.getRenderer().m_7200_(), e.getPartialRenderTick()));
        MinecraftForge.EVENT_BUS.addListener((RenderNameplateEvent e) -> {
            // DENY means another handler hid the nameplate, and in that case nothing overhead is
            // drawn at all.
            if (e.getResult() == Event.Result.DENY) return;
            Entity camera = Minecraft.m_91087_().m_91288_();
            // ALLOW forces true. DEFAULT needs m_91404_(), m_6052_() on the entity, the entity not
            // being the camera entity, and m_20280_ to the camera at most 64*64 = 4096, so 4000
            // passes and 5000 fails. A null camera skips the range test.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || (e.getResult() == Event.Result.DEFAULT && Minecraft.m_91404_()
                            && e.getEntity().m_6052_() && e.getEntity() != camera
                    && (camera == null || e.getEntity().m_20280_(camera) <= 64.0 * 64.0));
            // Runs whether or not the name shows; nameShown is passed along instead of skipping
            // the call.
            OverheadRenderer.render(e.getEntity(), nameShown,
                    e.getMatrixStack(), e.getRenderTypeBuffer(), e.getPackedLight());
        });
    }

    /**
     * Reached from the channel listener inside enqueueWork, so it runs as queued main-thread work
     * and not on the network thread.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
