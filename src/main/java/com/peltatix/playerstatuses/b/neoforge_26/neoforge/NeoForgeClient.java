/*
 * Wires the client half of the mod into NeoForge, as in neoforge_1_21_11: it hands the config
 * directory to ClientSide, then registers the config screen, the two key mappings and an outgoing
 * sender of forge_26's StatusPayload, and adds game-bus listeners that tick ClientSide, apply arm
 * poses before a player is drawn and draw the overhead afterwards unless the name tag was vetoed.
 * Clientbound payloads reach ClientSide through onServerMessage.
 */
package com.peltatix.playerstatuses.b.neoforge_26.neoforge;

import com.peltatix.playerstatuses.b.forge_26.network.StatusPayload;
import com.peltatix.playerstatuses.b.neoforge_26.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_26.client.ClientAccess;
import com.peltatix.playerstatuses.b.neoforge_26.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_26.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_26.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_26.client.SettingsScreen;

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

/** Client-only registration (key mappings, config screen, render events) for NeoForge. */
final class NeoForgeClient {

    private NeoForgeClient() {
    }

    static void init(IEventBus modBus, ModContainer container, Path configDir) {
        ClientSide.init(configDir);

        // Mod's «Config» button on the mods list opens the settings screen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> new SettingsScreen(parent));
        // Each key is registered first and then handed to ClientSide, so ClientSide holds the same
        // KeyMapping instance the game polls.
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });

        // Data is dropped silently when there is no connection or the server never advertised the
        // payload channel, so servers without the mod never receive it.
        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            if (conn != null && conn.hasChannel(StatusPayload.TYPE)) {
                conn.send(new StatusPayload(data));
            }
        });

        // Weak keys let render states that are no longer referenced leave the set without explicit
        // cleanup.
        Set<Object> suppressed = Collections.newSetFromMap(new WeakHashMap<>());

        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) ->
                ClientSide.tick(Minecraft.getInstance()));
        // The cast assumes every player render state is an AvatarRenderState; it runs in Pre so
        // the pose is set before the model is drawn.
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre<?> e) ->
                ArmPoseRenderer.apply((AvatarRenderState) e.getRenderState()));
        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent.CanRender e) -> {
            // Name tag rendering was vetoed → don't draw our overhead for this render state
            // either; the state is remembered so the later Post listener skips it.
            if (e.canRender().isFalse()) {
                suppressed.add(e.getEntityRenderState());
            } else {
                // Clearing on an allowed render matters if the same state object comes back later;
                // otherwise one veto would hide its overhead for good.
                suppressed.remove(e.getEntityRenderState());
            }
        });
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Post<?> e) -> {
            var state = (AvatarRenderState) e.getRenderState();
            if (!suppressed.contains(state)) {
                // The camera rotation is read at draw time, so the overhead uses the current
                // frame's camera.
                OverheadRenderer.submit(state, e.getPoseStack(), e.getSubmitNodeCollector(), ClientAccess.cameraRotation(Minecraft.getInstance()));
            }
        });
    }

    /**
     * Called by the payload handler only when the dist is CLIENT.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
