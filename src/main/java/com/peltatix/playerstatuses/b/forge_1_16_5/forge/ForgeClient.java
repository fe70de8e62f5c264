/*
 * Connects the client-side code to Forge. It sets up the settings screen factory, registers two
 * key bindings during client setup, and installs the packet sender used by ClientSide. It also
 * hooks end-of-tick, player-render and nameplate events. onServerMessage passes decoded bytes from
 * the channel listener on to ClientSide.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.forge;

import com.peltatix.playerstatuses.b.forge_1_16_5.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_16_5.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_16_5.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_16_5.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_16_5.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.play.ClientPlayNetHandler;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.NetworkDirection;

import org.apache.commons.lang3.tuple.Pair;

/** Client wiring, isolated so the dedicated server never touches client-only classes. */
final class ForgeClient {
    private ForgeClient() {}

    static void init(Path configDir, ResourceLocation channelId) {
        ClientSide.init(configDir);
        ModLoadingContext.get().registerExtensionPoint(ExtensionPoint.CONFIGGUIFACTORY,
                () -> (mc, parent) -> new SettingsScreen(parent));
        FMLJavaModLoadingContext.get().getModEventBus().addListener(
                (FMLClientSetupEvent e) -> e.enqueueWork(() -> {
                    KeyBinding key = SettingsKey.create();
                    ClientRegistry.registerKeyBinding(key);
                    ClientSide.bindSettingsKey(key);
                    KeyBinding holoPingKey = SettingsKey.createHoloPing();
                    ClientRegistry.registerKeyBinding(holoPingKey);
                    ClientSide.bindHoloPingKey(holoPingKey);
                }));
        // When there is no connection the data is silently dropped. Otherwise the byte array is
        // wrapped into a buffer with index 0 and sent to the server on channelId.
        ClientSide.useSender(data -> {
            ClientPlayNetHandler conn = Minecraft.func_71410_x().func_147114_u();
            if (conn != null) {
                conn.func_147297_a(NetworkDirection.PLAY_TO_SERVER.buildPacket(
                        Pair.of(new PacketBuffer(Unpooled.wrappedBuffer(data)), 0), channelId).getThis());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // Only the END phase is handled, so ClientSide.tick runs once per client tick.
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.func_71410_x());
            }
        });
        // Runs before every player render, passing the renderer's model and the partial tick to
        // ArmPoseRenderer.
        MinecraftForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
                ArmPoseRenderer.apply(e.getPlayer(), e.getRenderer().func_217764_d(), e.getPartialRenderTick()));
        MinecraftForge.EVENT_BUS.addListener((RenderNameplateEvent e) -> {
            // DENY means another handler has hidden this nameplate, so no overhead content is
            // drawn either.
            if (e.getResult() == Event.Result.DENY) return;
            Entity camera = Minecraft.func_71410_x().func_175606_aa();
            // ALLOW always counts as shown. DEFAULT counts only if both static and entity checks
            // pass, the entity is not the camera, and its value from func_70068_e is at most 64*64
            // = 4096. When the camera is null the distance check is skipped.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || (e.getResult() == Event.Result.DEFAULT && Minecraft.func_71382_s() && e.getEntity().func_94059_bO()
                    && e.getEntity() != camera
                    && (camera == null || e.getEntity().func_70068_e(camera) <= 64.0D * 64.0D));
            // This is called even when nameShown is false, so overhead content can still be drawn
            // without the name.
            OverheadRenderer.render(e.getEntity(), nameShown, e.getMatrixStack(),
                    e.getRenderTypeBuffer(), e.getPackedLight());
        });
    }

    /**
     * Reached from the channel listener's enqueued work, so it runs on the main thread.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
