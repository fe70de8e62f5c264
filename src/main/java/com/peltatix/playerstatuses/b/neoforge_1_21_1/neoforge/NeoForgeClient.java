/*
 * Wires the client half of the mod into NeoForge. init hands the config directory to ClientSide,
 * registers the settings screen factory and both key mappings, installs a sender that wraps
 * outgoing bytes in a StatusPayload, and subscribes the tick, player-render and name-tag
 * listeners. Incoming server bytes take the reverse path, through onServerMessage into ClientSide.
 * ClientSide.init is called first, before any listener that calls into ClientSide is registered.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_21_1.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.client.SettingsScreen;
import com.peltatix.playerstatuses.b.neoforge_1_21_1.network.StatusPayload;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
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
 * Client-only setup, called from the mod constructor only.
 */
final class NeoForgeClient {

  private NeoForgeClient() {
  }

  static void init(IEventBus modBus, ModContainer container, Path configDir) {
    ClientSide.init(configDir);

    container.registerExtensionPoint(IConfigScreenFactory.class,
        (mod, parent) -> new SettingsScreen(parent));

    // Each key is created, registered with the event and only then handed to ClientSide, so
    // ClientSide only ever holds mappings that NeoForge has registered.
    modBus.addListener((RegisterKeyMappingsEvent e) -> {
      KeyMapping key = SettingsKey.create();
      e.register(key);
      ClientSide.bindSettingsKey(key);

      KeyMapping holoPing = SettingsKey.createHoloPing();
      e.register(holoPing);
      ClientSide.bindHoloPingKey(holoPing);
    });

    // When there is no connection, or the server never opened the status channel, the data is
    // dropped without an error.
    ClientSide.useSender(data -> {
      ClientPacketListener conn = Minecraft.getInstance().getConnection();
      if (conn != null && conn.hasChannel(StatusPayload.TYPE)) {
        PacketDistributor.sendToServer(new StatusPayload(data));
      }
    });

    NeoForge.EVENT_BUS.addListener(
        (ClientTickEvent.Post e) -> ClientSide.tick(Minecraft.getInstance()));
    // The renderer's model is cast to PlayerModel so that ArmPoseRenderer can change the arm parts
    // before the player is drawn.
    NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
        ArmPoseRenderer.apply(e.getEntity(),
            (PlayerModel<?>) e.getRenderer().getModel(),
            e.getPartialTick()));
    NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
      // A name tag that is forced hidden skips the overhead renderer entirely.
      if (e.canRender().isFalse()) {
        return;
      }
      Entity camera = Minecraft.getInstance().getCameraEntity();
      // nameShown is true when the tag is forced on, or, in the default case, when names are
      // enabled, the entity wants its name shown, it is not the camera entity and it is within 64
      // blocks; squared distances are compared, so an entity 70 blocks away (4900 against 4096)
      // counts as hidden.
      boolean nameShown = e.canRender().isTrue()
          || (e.canRender().isDefault() && Minecraft.renderNames()
          && e.getEntity().shouldShowName() && e.getEntity() != camera
          && (camera == null || e.getEntity().distanceToSqr(camera) <= 64.0 * 64.0));
      OverheadRenderer.render(e.getEntity(), nameShown,
          e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(),
          e.getPartialTick());
    });
  }

  /**
   * State snapshots arrive by custom payload; routed from the payload handler.
   */
  static void onServerMessage(byte[] data) {
    // Reached only for clientbound payloads; the bytes are passed on unchanged.
    ClientSide.onServerMessage(data);
  }
}
