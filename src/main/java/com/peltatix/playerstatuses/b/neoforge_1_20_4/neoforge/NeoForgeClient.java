/*
 * Wires the client half of the mod into NeoForge on the physical client only. init first hands the
 * config folder to ClientSide, then registers the settings screen factory, two key mappings, the
 * packet sender ClientSide uses to reach the server, and listeners for client ticks, player model
 * rendering and name tag rendering. Every listener forwards to ClientSide or a client renderer, so
 * this class holds no state of its own. onServerMessage is the route by which payloads from the
 * server reach ClientSide.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.neoforge;

import com.peltatix.playerstatuses.b.neoforge_1_20_4.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.client.ClientSide;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.client.SettingsKey;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.client.SettingsScreen;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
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
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Клиентская половина NeoForge-обвязки. Вызывается из {@link PlayerStatusesNeoForge}
 * <em>только</em> при {@code Dist.CLIENT}: здесь ссылки на клиентские классы
 * (экран, клавиши, рендереры).
 */
final class NeoForgeClient {

    private NeoForgeClient() {
    }

    static void init(IEventBus modBus, Path configDir) {
        // ClientSide gets the config folder before any listener registered below can call into it.
        ClientSide.init(configDir);

        // Экран настроек через штатный ConfigScreenFactory.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new SettingsScreen(parent)));
        // Клавиши — через событие регистрации (на шине мода).
        modBus.addListener((RegisterKeyMappingsEvent e) -> {
            KeyMapping key = SettingsKey.create();
            e.register(key);
            // Each KeyMapping is registered with the event before it is bound, so ClientSide holds
            // the same instance the game tracks.
            ClientSide.bindSettingsKey(key);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });

        // Отправка наших пакетов серверу (проверяем, что канал сервер принимает).
        ClientSide.useSender(data -> {
            ClientPacketListener conn = Minecraft.getInstance().getConnection();
            // Without a connection, or when the server has not registered the channel, the data is
            // dropped with no error and nothing is queued.
            if (conn != null && conn.isConnected(PlayerStatusesNeoForge.CHANNEL_ID)) {
                PacketDistributor.SERVER.noArg().send(new PlayerStatusesNeoForge.Payload(data));
            }
        });

        // Игровой цикл: каждый клиентский тик.
        NeoForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
            // Only the END phase runs, so ClientSide.tick is called once per client tick, after
            // the game's own tick logic.
            if (e.phase == TickEvent.Phase.END) {
                ClientSide.tick(Minecraft.getInstance());
            }
        });

        // Поза рук игрока при рендере его модели.
        NeoForge.EVENT_BUS.addListener((RenderPlayerEvent.Pre e) ->
                ArmPoseRenderer.apply(e.getEntity(), (PlayerModel) (Object) e.getRenderer().getModel(),
                        e.getPartialTick()));

        // Оверхед-рендер над головами; nameShown повторяет ванильное условие показа ника.
        NeoForge.EVENT_BUS.addListener((RenderNameTagEvent e) -> {
            // DENY means the tag was suppressed, and then nothing is drawn overhead either.
            if (e.getResult() == Event.Result.DENY) {
                return;
            }
            Entity camera = Minecraft.getInstance().getCameraEntity();
            // ALLOW forces the name on. DEFAULT repeats vanilla's test: names enabled, the entity
            // wants its name shown, it is not the camera entity, and its squared distance is at
            // most 4096 (64 blocks). An entity 70 blocks away gives 4900, so nameShown is false.
            boolean nameShown = e.getResult() == Event.Result.ALLOW
                    || (e.getResult() == Event.Result.DEFAULT
                            && Minecraft.renderNames()
                            && e.getEntity().shouldShowName()
                            && e.getEntity() != camera
                            && (camera == null || e.getEntity().distanceToSqr(camera) <= 64.0D * 64.0D));
            // The overlay is drawn for every tag that is not denied, and nameShown tells it
            // whether a vanilla name is there as well.
            OverheadRenderer.render(e.getEntity(), nameShown, e.getPoseStack(),
                    e.getMultiBufferSource(), e.getPackedLight(), e.getPartialTick());
        });
    }

    /** Сообщение сервера → ядро. */
    static void onServerMessage(byte[] data) {
        // Reached from the payload handler only after it has checked for Dist.CLIENT.
        ClientSide.onServerMessage(data);
    }
}
