/*
 * Sets up the client half of the mod when the loader constructs it on the client. It starts
 * ClientSide with the config folder, offers the settings screen to the mod list, and registers two
 * key mappings that it hands to ClientSide. It also installs a sender that wraps outgoing bytes in
 * StatusPayload packets. Game-bus listeners then drive ClientSide on every client tick, pose the
 * arms before each player render and draw the overhead status when a name tag renders. Bytes from
 * the server reach ClientSide through onServerMessage.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_20_6.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.client.SettingsScreen;
import com.peltatix.playerstatuses.b.neoforge_1_20_6.network.StatusPayload;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-only wiring, only referenced when dist == CLIENT: config screen and key mappings
 * on the mod bus, tick and render listeners on the game bus.
 */
final class NeoForgeClient {

    private NeoForgeClient() {}

    /**
     * Called from the mod constructor, so the mod-bus key listener is in place before key mappings
     * are registered. ClientSide.init runs first so that later callbacks find its config.
     */
    static void init(IEventBus modBus, ModContainer container, Path configDir) {
        ClientSide.init(configDir);
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mc, parent) -> new SettingsScreen(parent));
        // Each key is registered with the event and then bound in ClientSide, so ClientSide reads
        // the same instance the game updates.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        // Data is dropped without sending when there is no connection or the server did not agree
        // to the optional channel, for example a server without the mod.
        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null && conn.hasChannel(StatusPayload.TYPE)) {
                PacketDistributor.sendToServer(new StatusPayload(data), new CustomPacketPayload[0]);
            }
        });
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientSide.tick(Minecraft.getInstance()));
        // The cast through Object lets the renderer's model be used as a PlayerModel. The partial
        // tick is passed on for interpolated poses.
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
                ArmPoseRenderer.apply(e.getEntity(), (PlayerModel) (Object) e.getRenderer().getModel(),
                        e.getPartialTick()));
        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            if (e.canRender().isFalse()) {
                return; // hidden name tag: the overhead status is hidden too
            }

            Entity camera = Minecraft.getInstance().getCameraEntity();
            // Recomputes whether the vanilla name shows, with distance compared squared against
            // 4096. For example, a player 70 blocks away gives 4900 > 4096, so nameShown is false,
            // but the overhead status still renders.
            boolean nameShown =
                    e.canRender().isTrue()
                            || e.canRender().isDefault()
                                    && Minecraft.renderNames()
                                    && e.getEntity().shouldShowName()
                                    && e.getEntity() != camera
                                    && (camera == null
                                            || e.getEntity().distanceToSqr(camera)
                                                    <= 64.0 * 64.0);

            OverheadRenderer.render(
                    e.getEntity(),
                    nameShown,
                    e.getPoseStack(),
                    e.getMultiBufferSource(),
                    e.getPackedLight(),
                    e.getPartialTick());
        });
    }

    /**
     * Entry point for clientbound payload bytes, so the composition root reaches client code only
     * through this class.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
