/*
 * Connects NeoForge client events to the shared client code. init sets up ClientSide with the
 * config directory, registers the settings screen as the mod's config screen, binds two key
 * mappings when key registration fires, and installs a sender that wraps outgoing bytes in a
 * StatusPayload. Rendering is split across three listeners that share one weak set: the name-tag
 * listener records which player render states may not show a tag, and the post-render listener
 * skips the overhead drawing for those. Bytes from the server arrive through onServerMessage.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_21_5.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.client.SettingsScreen;
import com.peltatix.playerstatuses.b.neoforge_1_21_5.network.StatusPayload;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderLivingEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

// Client-side wiring of NeoForge events to the shared client code.
final class NeoForgeClient {

  private NeoForgeClient() {}

  /**
   * Called from the mod constructor only on the client dist; ClientSide.init runs before any
   * listener or sender is installed.
   */
  static void init(IEventBus modBus, ModContainer container, Path configDir) {
    ClientSide.init(configDir);
    container.registerExtensionPoint(
        IConfigScreenFactory.class, (mod, parent) -> new SettingsScreen(parent));
    modBus.addListener(
        (RegisterKeyMappingsEvent e) -> {
          // Each mapping must both be registered with the event and handed to ClientSide; the
          // event fires on the mod bus during startup, so these bindings happen after init has
          // returned.
          KeyMapping key = SettingsKey.create();
          e.register(key);
          ClientSide.bindSettingsKey(key);
          KeyMapping holoPingKey = SettingsKey.createHoloPing();
          e.register(holoPingKey);
          ClientSide.bindHoloPingKey(holoPingKey);
        });

    ClientSide.useSender(
        data -> {
          // getConnection is null when no server connection exists, and hasChannel is false when
          // the server lacks the optional payload; in either case the data is dropped silently.
          ClientPacketListener conn = Minecraft.getInstance().getConnection();
          if (conn != null && conn.hasChannel(StatusPayload.TYPE)) {
            PacketDistributor.sendToServer(new StatusPayload(data));
          }
        });
    // Render states whose name tag may not be rendered; weak keys let stale states drop out.
    Set<Object> suppressed = Collections.newSetFromMap(new WeakHashMap<>());

    NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> ClientSide.tick(Minecraft.getInstance()));
    NeoForge.EVENT_BUS.addListener(
        (RenderLivingEvent.Pre<?, ?, ?> e) -> {
          LivingEntityRenderState renderState = e.getRenderState();
          // Only player render states get an arm pose, and it is applied in Pre so it is set
          // before the model is drawn; other living entities pass through unchanged.
          if (renderState instanceof PlayerRenderState state) {
            ArmPoseRenderer.apply(state);
          }
        });
    NeoForge.EVENT_BUS.addListener(
        (RenderNameTagEvent e) -> {
          // Each decision replaces the previous one for the same render-state object, so a state
          // that was denied once and is later allowed is drawn again.
          if (e.canRender().isFalse()) {
            suppressed.add(e.getEntityRenderState());
          } else {
            suppressed.remove(e.getEntityRenderState());
          }
        });
    NeoForge.EVENT_BUS.addListener(
        (RenderLivingEvent.Post<?, ?, ?> e) -> {
          LivingEntityRenderState renderState = e.getRenderState();
          // A player whose name tag was denied gets no overhead display either; a state the tag
          // event never saw is not in the set and is drawn, using the same pose stack, buffers and
          // light as the entity.
          if (renderState instanceof PlayerRenderState state && !suppressed.contains(state)) {
            OverheadRenderer.render(state, e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight());
          }
        });
  }

  /**
   * Entry point for clientbound payload bytes; the payload handler calls it only on the client
   * dist.
   */
  static void onServerMessage(byte[] data) {
    ClientSide.onServerMessage(data);
  }
}
