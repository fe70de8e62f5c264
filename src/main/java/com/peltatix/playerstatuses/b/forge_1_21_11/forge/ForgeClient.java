/*
 * Wires the client half of the mod into Forge, on the physical client only. init gives ClientSide
 * the config folder and offers SettingsScreen as the mod list config screen. It registers two key
 * mappings and installs a sender that wraps outgoing packet bytes and sends them to the server
 * over the shared channel. Render hooks feed the client tick, adjust the arm pose of avatar render
 * states and draw overhead content in the name tag pass. Bytes from the server arrive through
 * onServerMessage, which PlayerStatusesForge calls from its channel listener.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.forge;

import com.peltatix.playerstatuses.b.forge_1_21_11.client.ArmPoseRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_11.client.ClientSide;
import com.peltatix.playerstatuses.b.forge_1_21_11.client.OverheadRenderer;
import com.peltatix.playerstatuses.b.forge_1_21_11.client.SettingsKey;
import com.peltatix.playerstatuses.b.forge_1_21_11.client.SettingsScreen;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;

/**
 * Клиентская половина Forge: клавиши, экран настроек, ArmPose, нэметэг. Вызывается
 * только на физическом клиенте — из {@link PlayerStatusesForge}, гейтом по
 * {@code FMLEnvironment.dist}.
 */
final class ForgeClient {

    /**
     * Static-only holder; never instantiated.
     */
    private ForgeClient() {
    }

    /** Регистрирует клиентский проводник, клавиши, экран настроек и рендер-хуки. */
    static void init(FMLJavaModLoadingContext context, Path configDir, EventNetworkChannel channel) {
        // Runs before the listeners below are registered, so ClientSide has its config folder by
        // the time any of them fires.
        ClientSide.init(configDir);
        // Экран настроек в списке модов.
        context.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory(
                        (mc, parent) -> new SettingsScreen(parent)));
        // Клавиша настроек и клавиша пинга голограммы.
        RegisterKeyMappingsEvent.BUS.addListener(e -> {
            // Each key is registered with Forge and also handed to ClientSide, so both use the
            // same KeyMapping instance.
            KeyMapping openKey = SettingsKey.create();
            e.register(openKey);
            ClientSide.bindSettingsKey(openKey);
            KeyMapping holoPingKey = SettingsKey.createHoloPing();
            e.register(holoPingKey);
            ClientSide.bindHoloPingKey(holoPingKey);
        });
        // Отправка байтов-пакета на сервер по каналу.
        ClientSide.useSender(data -> {
            // With no active connection the packet is silently dropped; nothing is queued to send
            // later.
            if (Minecraft.getInstance().getConnection() != null) {
                channel.send(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                        PacketDistributor.SERVER.noArg());
            }
        });
        // Тик клиента и подмена ArmPose / нэметега над головой.
        TickEvent.ClientTickEvent.Post.BUS.addListener(
                e -> ClientSide.tick(Minecraft.getInstance()));
        // Only player avatar render states are touched; other living entities pass through
        // unchanged.
        RenderLivingEvent.Pre.BUS.addListener(e -> {
            if (e.getState() instanceof AvatarRenderState state) {
                ArmPoseRenderer.apply(state);
            }
        });
        RenderNameTagEvent.BUS.addListener(e -> {
            if (e.getState() instanceof AvatarRenderState state) {
                // Draws in the name tag pass, using that pass's pose stack and node collector and
                // the camera orientation from the event.
                OverheadRenderer.submit(state, e.getPoseStack(), e.getNodeCollector(),
                        e.getCameraState().orientation);
            }
        });
    }

    /** Байты-пакет, пришедшие с сервера — в клиентский проводник. */
    static void onServerMessage(byte[] data) {
        // Reached on the main thread, since PlayerStatusesForge defers it through ctx.enqueueWork.
        ClientSide.onServerMessage(data);
    }
}
