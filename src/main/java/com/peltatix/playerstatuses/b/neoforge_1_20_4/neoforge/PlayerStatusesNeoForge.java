/*
 * Entry point that NeoForge constructs with the mod event bus. The constructor routes core logging
 * to SLF4J, gives ServerSide the config folder and a sender, and registers one optional play
 * channel whose payload is the core's raw byte array. It also attaches the command, end-of-tick,
 * logout and stopping events to ServerSide. Incoming bytes go to ServerSide.onClientMessage on the
 * server and to NeoForgeClient on the client. Client wiring comes last and only under Dist.CLIENT,
 * so a dedicated server never loads client classes.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.neoforge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.server.ServerSide;
import com.peltatix.playerstatuses.b.neoforge_1_20_4.server.StatusCommand;

import java.nio.file.Path;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TickEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlerEvent;
import net.neoforged.neoforge.network.registration.IPayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Точка входа мода NeoForge. Здесь только проводка: канал пакетов, события (тик,
 * команда, выход, остановка) и клиентская часть, которая подключается лишь на клиенте.
 * Логика ядра — в {@link ServerSide} и клиентском ClientSide.
 */
public final class PlayerStatusesNeoForge {

    /**
     * Receives every core log line through the adapter installed in the constructor.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    /** Канал пакетов мода. */
    static final ResourceLocation CHANNEL_ID = new ResourceLocation("playerstatuses", "status");

    public PlayerStatusesNeoForge(IEventBus modBus) {
        // Логгер ядра → SLF4J.
        com.peltatix.playerstatuses.ModLog.use((level, text) -> {
            // Any level other than INFO or WARN is logged as an error.
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });

        // The same folder is passed to both the server and the client init.
        Path configDir = FMLPaths.CONFIGDIR.get();

        // ===== общее (клиент + сервер) =====
        ServerSide.init(configDir);
        // A player whose connection lacks the channel is skipped, and nothing is sent to them.
        ServerSide.useSender((player, data) -> {
            if (player.connection.isConnected(CHANNEL_ID)) {
                PacketDistributor.PLAYER.with(player).send(new Payload(data));
            }
        });

        // Канал пакетов на шине мода.
        modBus.addListener((RegisterPayloadHandlerEvent e) -> {
            // optional() lets peers without the channel connect, which is why both senders check
            // isConnected before they send.
            IPayloadRegistrar registrar = e.registrar("playerstatuses").versioned("1").optional();
            registrar.play(CHANNEL_ID, buf -> {
                // There is no length prefix: the payload is the whole remaining buffer, copied
                // into a new array. This mirrors write below, which puts the raw bytes with
                // nothing around them.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new Payload(bytes);
            }, handlers -> handlers
                    .server((data, ctx) -> {
                        Payload payload = (Payload) data;
                        // Only a ServerPlayer sender is processed; an absent player or any other
                        // type is ignored.
                        Player p = ctx.player().orElse(null);
                        if (p instanceof ServerPlayer sender) {
                            // The relay work is handed to ctx.workHandler() instead of running
                            // directly inside the packet callback.
                            ctx.workHandler().execute(() -> ServerSide.onClientMessage(sender, payload.data()));
                        }
                    })
                    // Клиентская сторона — только при Dist.CLIENT.
                    .client((data, ctx) -> {
                        Payload payload = (Payload) data;
                        // The dist check keeps NeoForgeClient from being touched where client
                        // classes don't exist.
                        if (FMLEnvironment.dist == Dist.CLIENT) {
                            ctx.workHandler().execute(() -> NeoForgeClient.onServerMessage(payload.data()));
                        }
                    }));
        });

        // ===== сервер =====
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        NeoForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Runs once per tick, at END, and only while a current server exists.
            if (e.phase == TickEvent.Phase.END && ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Logout feeds ServerSide.left, which queues the clearing broadcast for the next tick.
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        // Clears the static per-server state, so nothing from one server run carries into the next
        // one in the same JVM.
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // ===== клиент (ссылки на клиентские классы — только под Dist.CLIENT) =====
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Called after the shared sender and the channel listener are in place.
            NeoForgeClient.init(modBus, configDir);
        }
    }

    /** CustomPacketPayload поверх байтов ядра. */
    public record Payload(byte[] data) implements CustomPacketPayload {
        @Override
        public ResourceLocation id() {
            return CHANNEL_ID;
        }

        @Override
        public void write(FriendlyByteBuf buf) {
            // The array is written as is; the decoder reads back every readable byte, so the sizes
            // match exactly.
            buf.writeBytes(data);
        }
    }
}
