/*
 * Mod entry point that Forge runs on both distributions. It routes ModLog to SLF4J, initialises
 * ServerSide with the config directory and a sender, and registers one optional channel whose
 * listener splits incoming bytes by direction. Packets with a server-side sender go to
 * ServerSide.onClientMessage, and other packets go to ForgeClient when running on a client. Both
 * paths use enqueueWork, so handling happens on the main thread. Server events (commands, ticks,
 * logout, stopping) feed ServerSide, and ForgeClient is initialised last, only on a client,
 * sharing the same channel.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_20_6.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_1_20_6.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_20_6.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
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

public final class PlayerStatusesForge {
    /**
     * This logger name is used for all ModLog output.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");

    /** Канал playerstatuses:status, optional — мод может отсутствовать на другой стороне. */
    private static final EventNetworkChannel CHANNEL = ChannelBuilder
            .named(StatusPayload.TYPE.id())
            .optional()
            .eventNetworkChannel();

    public PlayerStatusesForge(FMLJavaModLoadingContext context) {
        // Maps ModLog levels onto SLF4J. Any level other than INFO or WARN is logged as an error.
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                default -> LOGGER.error(text);
            }
        });

        // Ядро и сеть — на обеих сторонах.
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // The server-to-player sender wraps the bytes without copying and targets exactly one
        // player through PacketDistributor.PLAYER.
        ServerSide.useSender((player, data) -> CHANNEL.send(
                new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                PacketDistributor.PLAYER.with(player)));
        // One listener serves both directions, because the same channel carries client-to-server
        // and server-to-client traffic.
        CHANNEL.addListener((CustomPayloadEvent e) -> {
            FriendlyByteBuf payload = e.getPayload();
            if (payload == null) {
                return;
            }
            // getBytes at the reader index copies the readable bytes without moving the reader
            // index. The work queued below therefore uses its own array, not the buffer.
            byte[] data = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), data);
            CustomPayloadEvent.Context ctx = e.getSource();
            ServerPlayer sender = ctx.getSender();
            // A non-null sender means the packet came from a client to the server.
            if (sender != null) {
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, data));
            } else if (ctx.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(data));
            }
            // The packet is marked handled on every branch, including when neither condition
            // matched and the bytes are discarded.
            ctx.setPacketHandled(true);
        });

        // Серверные события — общие на оба дистрибутива.
        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        // ServerSide.tick runs in the end phase only, once per server tick, and is skipped while no
        // server is running. The current server is read again for the call.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END && ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Player entity = e.getEntity();
            // Only ServerPlayer instances are passed on, because ServerSide.left takes the
            // server-side player.
            if (entity instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        // Clears pending queues and tracked players when the server shuts down.
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // Клиентская часть подключается отдельным классом — на выделенном
        // сервере классы ClientSide/Minecraft не грузятся.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // ForgeClient receives CHANNEL, so client messages travel over the channel registered
            // here.
            ForgeClient.init(context, FMLPaths.CONFIGDIR.get(), CHANNEL);
        }
    }
}
