/*
 * Forge entry point, built by the mod loader with its loading context. It sends ModLog output to
 * an SLF4J logger and points ServerSide at the shared config folder. It also builds one optional
 * channel used in both directions: outgoing bytes are wrapped into a FriendlyByteBuf, and each
 * incoming frame is copied into a byte array. A frame sent by a player goes to ServerSide, and one
 * from the server goes to ForgeClient. Command, server tick, logout and stop events are always
 * subscribed, and client wiring is added only on the physical client.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.neoforge_1_21_11.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_1_21_11.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_21_11.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Точка входа мода на Forge. Один двунаправленный опциональный канал
 * {@code playerstatuses:status} служит и серверной, и клиентской стороне.
 * <p>
 * Серверная часть (ядро, чат-команды, рассылка, ванильный мост) регистрируется
 * всегда. Клиентская часть вынесена в {@link ForgeClient} и запускается только при
 * {@code FMLEnvironment.dist == CLIENT}.
 */
public final class PlayerStatusesForge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
    /**
     * The channel is named by StatusPayload.TYPE's id, so both sides use playerstatuses:status;
     * optional() keeps a connection from being refused when the other side lacks the channel.
     */
    private static final EventNetworkChannel CHANNEL =
            ChannelBuilder.named(StatusPayload.TYPE.id()).optional().eventNetworkChannel();

    public PlayerStatusesForge(FMLJavaModLoadingContext context) {
        ModLog.use((level, text) -> {
            // Any level other than INFO or WARN is logged as an error.
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });
        // конфиг сервера — в общей папке config
        ServerSide.init(FMLPaths.CONFIGDIR.get());

        // --- серверный проводник
        ServerSide.useSender((player, data) -> CHANNEL.send(
                new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                PacketDistributor.PLAYER.with(player)));

        CHANNEL.addListener(e -> {
            FriendlyByteBuf payload = e.getPayload();
            if (payload == null) {
                return;
            }
            // getBytes at readerIndex copies without moving the buffer's reader position, and this
            // copy is what the deferred work captures.
            byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            CustomPayloadEvent.Context ctx = e.getSource();
            ServerPlayer sender = ctx.getSender();
            // A non-null sender means a player sent the frame to the server. Otherwise it is
            // routed only on the client side of a physical client, so a dedicated server never
            // reaches ForgeClient. Both branches defer to the main thread through enqueueWork.
            if (sender != null) {
                // пришёл с клиента → на сервер
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (ctx.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                // пришёл с сервера → в клиентский проводник (только клиент)
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            // Marked handled even when neither branch matched, so an unrouted frame is simply
            // dropped.
            ctx.setPacketHandled(true);
        });

        // --- серверная ветка (ядро, команды, ванильный мост, рассылка игрокам)
        RegisterCommandsEvent.BUS.addListener(e -> StatusCommand.register(e.getDispatcher()));
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> {
            // Skipped while no server is current, so ServerSide.tick is never given null.
            if (ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            // Only ServerPlayer entities reach ServerSide.left.
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        // Clears every pending departure, queued event and tracked player in ServerSide.
        ServerStoppingEvent.BUS.addListener(e -> ServerSide.stop());

        // --- клиентская ветка: только на физическом клиенте
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The same CHANNEL is passed so client sends use the name and listener set up above.
            ForgeClient.init(context, FMLPaths.CONFIGDIR.get(), CHANNEL);
        }
    }
}
