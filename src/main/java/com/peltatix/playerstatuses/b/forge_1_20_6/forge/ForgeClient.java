/*
 * Wires the client half of the mod into Forge. ClientSide is initialised with the config directory
 * first, and then the code registers a config-screen factory, two key mappings, an outgoing sender
 * over the shared channel, and tick and render listeners. Key mappings are created only when the
 * mod bus fires RegisterKeyMappingsEvent, and they are handed to ClientSide after registration.
 * Outgoing bytes flow from ClientSide through the sender lambda and the EventNetworkChannel to the
 * server. Incoming bytes arrive through onServerMessage, which PlayerStatusesForge queues onto the
 * main thread.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.forge;

import com.peltatix.playerstatuses.b.forge_1_20_6.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_20_6.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_20_6.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_20_6.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_20_6.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

/**
 * Клиентская часть для Forge: инициализирует {@link ClientSide}, подключает
 * маршрут исходящих сообщений через {@link EventNetworkChannel} и вешает
 * client-only обработчики.
 */
final class ForgeClient {
    /**
     * Private constructor, because the class only holds static entry points.
     */
    private ForgeClient() {}

    /**
     * Called from the mod constructor on a client distribution. ClientSide.init runs first so that
     * every later callback finds it set up.
     */
    static void init(FMLJavaModLoadingContext context, Path configDir, EventNetworkChannel channel) {
        ClientSide.init(configDir);
        // Экран настроек из списка модов.
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));
        // Клавиши (настройки + пинг голограммы) регистрируются на mod-bus.
        context.getModEventBus().addListener((RegisterKeyMappingsEvent e) -> {
            // Each key is registered with the event before it is bound in ClientSide, so
            // ClientSide only receives mappings the game already knows about.
            KeyMapping key = SettingsKey.create();
            e.register(key);
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        // Исходящее сообщение → серверу по зарегистрированному каналу.
        ClientSide.useSender(data -> {
            // When there is no connection, the message is dropped and not sent.
            if (Minecraft.getInstance().getConnection() != null) {
                // The byte array is wrapped into a FriendlyByteBuf without copying and addressed
                // to the server.
                channel.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                        PacketDistributor.SERVER.noArg());
            }
        });
        // The end phase of each ClientTickEvent drives ClientSide.tick with the current Minecraft
        // instance, so it runs once per client tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.getInstance());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) -> {
            Player player = e.getEntity();
            // The renderer's model is cast through Object to PlayerModel<AbstractClientPlayer> so
            // ArmPoseRenderer can pose the arms before the player is drawn. The partial tick is
            // passed on for interpolation.
            ArmPoseRenderer.apply(player, (PlayerModel<AbstractClientPlayer>) (Object) e.getRenderer().getModel(),
                    e.getPartialTick());
        });
        MinecraftForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            // Чужой обработчик запретил плашку — уважаем его выбор.
            if (e.getResult() == Event.Result.DENY) {
                return;
            }
            Entity camera = Minecraft.getInstance().getCameraEntity();
            // Recomputes whether a name tag will appear. ALLOW forces it, while DEFAULT applies
            // the usual checks: names are enabled, the entity wants its name shown, it is not the
            // camera entity, and its squared distance to the camera is at most 4096.0. A null
            // camera skips the distance check.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || (e.getResult() == Event.Result.DEFAULT
                    && Minecraft.renderNames()
                    && e.getEntity().shouldShowName()
                    && e.getEntity() != camera
                    && (camera == null || e.getEntity().distanceToSqr(camera) <= 4096.0));
            // The overhead renderer is called even when nameShown is false, so it receives the
            // decision rather than being skipped. Only DENY stops it entirely.
            OverheadRenderer.render(e.getEntity(), nameShown, e.getPoseStack(),
                    e.getMultiBufferSource(), e.getPackedLight(), e.getPartialTick());
        });
    }

    /** Входящее сообщение от сервера. */
    static void onServerMessage(byte[] data) {
        // Forwards bytes received from the server. The caller has already queued this call onto
        // the main thread.
        ClientSide.onServerMessage(data);
    }
}
