/*
 * Wires the client half of the mod into NeoForge: it sets up client state from the config
 * directory, adds the settings screen, registers two key mappings, and gives the client core a way
 * to send bytes to the server. Each client tick drives the client core. Player rendering is hooked
 * on both sides of the draw: before it the arm pose is adjusted, and after it the overhead status
 * is submitted, unless the name-tag check last denied a tag for that render state. Inbound server
 * bytes arrive through onServerMessage.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_21_10.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.client.ClientAccess;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.client.SettingsScreen;
import com.peltatix.playerstatuses.b.neoforge_1_21_10.network.StatusPayload;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Client-side wiring for the NeoForge 1.21.10 loader module. Only initialised
 * on {@code Dist.CLIENT} by {@link PlayerStatusesNeoForge}.
 */
final class NeoForgeClient {

    private NeoForgeClient() {
    }

    /**
     * Installs the settings-screen factory, registers the settings and
     * holo-ping keybindings, wires the client packet sender through
     * {@link ClientSide#useSender}, and hooks the client tick, the arm pose
     * and the overhead status rendering.
     */
    static void init(IEventBus modBus, ModContainer container, Path configDir) {
        // Called before any listener is added, so ClientSide is set up before the key, send and
        // tick paths below can reach it.
        ClientSide.init(configDir);
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (mod, parent) -> new SettingsScreen(parent));
        // Each key is created, registered with the event and only then bound to ClientSide, so the
        // bound key is one the game already knows.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        // Outgoing bytes are dropped, not queued, when there is no connection or the server lacks
        // the optional status channel.
        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null && conn.hasChannel(StatusPayload.TYPE)) {
                conn.send(new StatusPayload(data));
            }
        });
        // Render states whose name tag was denied; the overhead icon is skipped for them.
        // Tracked by state identity, weakly, so discarded states drop out on their own.
        Set<Object> suppressed = Collections.newSetFromMap(new WeakHashMap<>());
        NeoForge.EVENT_BUS.addListener(
                (ClientTickEvent.Post e) ->
                        ClientSide.tick(Minecraft.getInstance()));
        NeoForge.EVENT_BUS.addListener(
                (RenderPlayerEvent.Pre e) ->
                        ArmPoseRenderer.apply((AvatarRenderState) (Object) e.getRenderState()));
        // Records each can-render outcome by render-state object: a denied tag adds the state and
        // an allowed tag removes it, so a reused state whose tag becomes visible again is no
        // longer suppressed.
        NeoForge.EVENT_BUS.addListener(
                (RenderNameTagEvent.CanRender e) -> {
                    if (e.canRender().isFalse()) {
                        suppressed.add(e.getEntityRenderState());
                    } else {
                        suppressed.remove(e.getEntityRenderState());
                    }
                });
        // A state that never went through the can-render check is not in the set and still gets
        // the overhead icon.
        NeoForge.EVENT_BUS.addListener(
                (RenderPlayerEvent.Post e) -> {
                    AvatarRenderState state = (AvatarRenderState) (Object) e.getRenderState();
                    if (!suppressed.contains(state)) {
                        OverheadRenderer.submit(state, e.getPoseStack(), e.getSubmitNodeCollector(),
                                ClientAccess.cameraRotation(Minecraft.getInstance()));
                    }
                });
    }

    /** Hands an inbound client-bound payload to {@link ClientSide#onServerMessage}. */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
