/*
 * Wires the client side of the mod into NeoForge. It gives ClientSide the config directory, offers
 * SettingsScreen as the mod's config screen, and registers two key mappings. It also gives
 * ClientSide a sender that wraps bytes in a serverbound custom payload on the channel that
 * PlayerStatusesNeoForge owns. After that, game events drive the shared client code: the end of
 * each client tick calls ClientSide.tick, each player render passes the model to ArmPoseRenderer,
 * and each name tag render goes to OverheadRenderer with a flag saying whether vanilla draws its
 * own tag. Server messages come back in through onServerMessage.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_20_2.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_20_2.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.neoforge.client.ConfigScreenHandler;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.network.custom.payload.SimplePayload;

/** Client-only bootstrap: settings screen, key mappings, client tick and renderers. Only loaded on the client. */
final class NeoForgeClient {
    private NeoForgeClient() {}

    static void init(IEventBus modEventBus, Path configDir) {
        // This runs before any listener is registered, so ClientSide already has its config
        // directory when one of them first calls into it.
        ClientSide.init(configDir);
        ModLoadingContext.get().registerExtensionPoint(
            ConfigScreenHandler.ConfigScreenFactory.class,
            () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));
        // This runs on the mod bus during key registration. Each mapping is registered with the
        // event, and the same instance is then passed to ClientSide.
        modEventBus.addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping settingsKey = SettingsKey.create();
            e.register(settingsKey);
            ClientSide.bindSettingsKey(settingsKey);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        // Outbound bytes are dropped without notice while getConnection returns null, because no
        // packet can be built without a connection.
        ClientSide.useSender(data -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            if (connection != null) {
                connection.send(new ServerboundCustomPayloadPacket(SimplePayload.outbound(
                    new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0, PlayerStatusesNeoForge.CHANNEL_ID)));
            }
        });
        NeoForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // Only the END phase is handled, so ClientSide.tick runs once per client tick instead
            // of twice.
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.getInstance());
            }
        });
        // The renderer's model is cast to PlayerModel so that ArmPoseRenderer can adjust it before
        // the player is drawn.
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
            ArmPoseRenderer.apply(
                e.getEntity(),
                (PlayerModel) e.getRenderer().getModel(),
                e.getPartialTick()));
        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            if (e.getResult() == Event.Result.DENY) {
                return; // an earlier cancel (e.g. another mod) is respected — don't resurrect the vanilla name tag
            }
            Entity cameraEntity = Minecraft.getInstance().getCameraEntity();
            // Java binds && tighter than ||, so ALLOW on its own means vanilla renders. DEFAULT
            // still needs every vanilla test to pass: names enabled, shouldShowName, not the
            // camera entity, and within 64 blocks (4096 is 64 squared). With no camera entity, the
            // distance test passes.
            boolean vanillaWouldRender = e.getResult() == Event.Result.ALLOW || e.getResult() == Event.Result.DEFAULT
                    && Minecraft.renderNames()
                    && e.getEntity().shouldShowName()
                    && e.getEntity() != cameraEntity
                    && (cameraEntity == null || e.getEntity().distanceToSqr(cameraEntity) <= 4096.0);
            // This listener never changes the event result, so the flag reports what vanilla will
            // do, and OverheadRenderer runs in both cases.
            OverheadRenderer.render(
                e.getEntity(),
                vanillaWouldRender,
                e.getPoseStack(),
                e.getMultiBufferSource(),
                e.getPackedLight(),
                e.getPartialTick());
        });
    }

    /**
     * Called from the work that PlayerStatusesNeoForge enqueues for server payloads; it only
     * forwards to ClientSide.
     */
    static void onServerMessage(byte[] data) {
        ClientSide.onServerMessage(data);
    }
}
