/*
 * Mod entry point that Forge constructs on both sides. The constructor routes ModLog to a Log4j
 * logger, points ServerSide at the config directory and installs a sender that turns byte arrays
 * into play-to-client packets. It registers one event channel whose listener copies each payload
 * and dispatches it. Frames with a sending player go to ServerSide; frames without one go to
 * ForgeClient, but only on a client distribution. Command registration, end-of-tick, logout and
 * stopping events are forwarded to ServerSide, and client wiring is added last, only on a client.
 */
package com.peltatix.playerstatuses.b.forge_1_18.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_18.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_18.server.StatusCommand;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class PlayerStatusesForge {
    private static final Logger LOGGER = LogManager.getLogger("Player Statuses");
    private static final ResourceLocation CHANNEL_ID = new ResourceLocation("playerstatuses", "status");
    /**
     * Reported as this side's version string for the channel.
     */
    private static final String PROTOCOL = "1";
    // Any remote version is accepted on both sides.
    private static final EventNetworkChannel CHANNEL = NetworkRegistry.newEventChannel(CHANNEL_ID,
            () -> PROTOCOL,
            s -> true,
            s -> true);

    public PlayerStatusesForge() {
        ModLog.use((level, text) -> {
            switch (level) {
                case INFO -> LOGGER.info(text);
                case WARN -> LOGGER.warn(text);
                // Any level other than INFO and WARN is logged as an error.
                default -> LOGGER.error(text);
            }
        });

        // Server-side state is static and adapter-independent.
        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // Each call targets exactly one player; ServerSide loops over the recipients itself.
        ServerSide.useSender((player, data) ->
                PacketDistributor.PLAYER.with(() -> player).send(
                        NetworkDirection.PLAY_TO_CLIENT.buildPacket(
                                Pair.of(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), 0), CHANNEL_ID).getThis()));

        CHANNEL.addListener(event -> {
            FriendlyByteBuf payload = event.getPayload();
            if (payload == null) return;
            // getBytes at readerIndex copies the bytes without moving the reader. The queued work
            // below, which runs later on the main thread, then holds its own array instead of the
            // packet buffer.
            byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            NetworkEvent.Context ctx = event.getSource().get();
            ServerPlayer sender = ctx.getSender();
            // A non-null sender means a client sent the frame to this server. A null sender means
            // the server sent it, and only a client distribution can handle that, so a dedicated
            // server drops such frames.
            if (sender != null) {
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            // The packet is marked handled in every branch, including frames that are dropped.
            ctx.setPacketHandled(true);
        });

        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e)
                -> StatusCommand.register(e.getDispatcher()));

        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            if (e.phase == TickEvent.Phase.END) {
                // The null check skips ticks where no server instance is current.
                MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
                if (server != null) ServerSide.tick(server);
            }
        });

        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            // Logouts of anything that is not a ServerPlayer are ignored.
            if (e.getPlayer() instanceof ServerPlayer serverPlayer) ServerSide.left(serverPlayer);
        });

        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // The guard keeps ForgeClient, and the client classes it references, from being loaded on
        // a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(FMLPaths.CONFIGDIR.get(), CHANNEL_ID);
        }
    }
}
