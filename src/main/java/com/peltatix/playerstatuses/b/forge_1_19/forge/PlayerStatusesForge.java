/*
 * Forge entry point that wires the loader-independent server logic into the game and, on a client
 * dist, the client half as well. It routes ModLog output to an SLF4J logger and gives ServerSide a
 * sender that targets one player over the playerstatuses:status event channel. Each channel
 * payload is copied into a byte array and handed to ServerSide or ForgeClient on the main thread.
 * Command registration, server tick end, logout and server stopping are forwarded to StatusCommand
 * and ServerSide. Both directions share one channel and are told apart by whether the packet has a
 * sending player.
 */
package com.peltatix.playerstatuses.b.forge_1_19.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_19.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_19.server.StatusCommand;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.event.EventNetworkChannel;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlayerStatusesForge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
    private static final ResourceLocation CHANNEL_ID =
            new ResourceLocation("playerstatuses", "status");
    /**
     * The version supplier returns "1" and both acceptance predicates return true, so this channel
     * never rejects a peer over its version string.
     */
    private static final EventNetworkChannel CHANNEL =
            NetworkRegistry.newEventChannel(CHANNEL_ID, () -> "1", s -> true, s -> true);

    public PlayerStatusesForge() {
        ModLog.use((level, message) -> {
            switch (level) {
                case INFO -> LOGGER.info(message);
                case WARN -> LOGGER.warn(message);
                // Any level other than INFO and WARN is logged as an error.
                default -> LOGGER.error(message);
            }
        });

        // Server logic runs everywhere (including the integrated server); clients additionally
        // get the rendering/input side below.
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // The byte array is wrapped without copying and sent to the given player alone.
        ServerSide.useSender((player, data) -> PacketDistributor.PLAYER.with(() -> player)
                .send(NetworkDirection.PLAY_TO_CLIENT.buildPacket(
                        Pair.of(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0), CHANNEL_ID)
                        .getThis()));

        CHANNEL.addListener((NetworkEvent e) -> {
            FriendlyByteBuf buf = e.getPayload();
            if (buf == null) {
                return;
            }
            // getBytes reads from readerIndex without moving it, copying every readable byte into
            // data.
            byte[] data = new byte[buf.readableBytes()];
            buf.getBytes(buf.readerIndex(), data);
            var ctx = e.getSource().get();
            // A non-null sender means the packet came from a client to this server; otherwise it
            // is a server-to-client packet, handled only where the client dist is present.
            ServerPlayer sender = ctx.getSender();
            if (sender != null) {
                // enqueueWork defers the handler to the main thread, since network events arrive
                // on a network thread.
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, data));
            } else if (FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(data));
            }
            // Marked handled in every case, including a client-bound packet on a dedicated server,
            // which is dropped.
            ctx.setPacketHandled(true);
        });

        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        // Only the END phase passes, so ServerSide.tick runs once per server tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) ServerSide.tick(server);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            if (e.getEntity() instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // ForgeClient is only reached behind dist checks, so client-only classes are not touched
        // on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(FMLPaths.CONFIGDIR.get(), CHANNEL_ID);
        }
    }
}
