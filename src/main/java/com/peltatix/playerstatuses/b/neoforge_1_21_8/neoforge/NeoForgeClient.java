/*
 * Wires the client half of the mod into NeoForge. It initialises the shared client state from the
 * config directory, offers the settings screen, registers two key mappings, and installs a sender
 * that wraps outgoing bytes in a StatusPayload. It then hooks client ticks and living-entity
 * rendering. For each player render state, the pre-render hook sets the arm pose, the name-tag
 * event records whether the vanilla tag is hidden, and the post-render hook draws the overhead
 * status only for states not recorded as hidden.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_21_8.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.client.SettingsScreen;
import com.peltatix.playerstatuses.b.neoforge_1_21_8.network.StatusPayload;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/** Client-side entry points: config screen, settings key, packet handler and render hooks. */
final class NeoForgeClient {
    private NeoForgeClient() {}

    static void init(IEventBus modBus, ModContainer container, Path configDir) {
        ClientSide.init(configDir);
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new SettingsScreen(parent));
        // Each key is registered with the event before it is handed to ClientSide, so ClientSide
        // keeps the same instance the game polls.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });

        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // Nothing is sent without a connection or when the server has not registered the
            // payload channel; the data is dropped rather than queued.
            if (conn != null && conn.hasChannel(StatusPayload.TYPE)) conn.send(new StatusPayload(data));
        });

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientSide.tick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener((RenderLivingEvent.Pre<?, ?, ?> e) -> {
            if (e.getRenderState() instanceof PlayerRenderState state) ArmPoseRenderer.apply(state);
        });
        // Render states whose vanilla name tag is hidden; the overhead status is skipped for them.
        Set<Object> suppressed = Collections.newSetFromMap(new WeakHashMap<>());
        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            // The set has weak keys, so an entry disappears once its render state is garbage
            // collected; a state later shown with its tag visible is removed explicitly.
            if (e.canRender().isFalse()) suppressed.add(e.getEntityRenderState());
            else suppressed.remove(e.getEntityRenderState());
        });
        NeoForge.EVENT_BUS.addListener((RenderLivingEvent.Post<?, ?, ?> e) -> {
            // Only player states are drawn. A state that is absent from the set gets the overhead
            // status, including one the name-tag event never saw.
            if (e.getRenderState() instanceof PlayerRenderState state && !suppressed.contains(state))
                OverheadRenderer.render(state, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
        });
    }

    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
