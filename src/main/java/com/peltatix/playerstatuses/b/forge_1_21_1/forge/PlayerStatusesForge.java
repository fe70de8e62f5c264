/*
 * Entry point, constructed by Forge with the mod loading context. It routes the shared ModLog to
 * an SLF4J logger, points ServerSide at the config directory, and gives it a sender that sends
 * frames to one player over CHANNEL. The same channel's listener copies each incoming payload and
 * dispatches it by origin: frames with a sending player go to ServerSide, and frames arriving on a
 * client go to ForgeClient. Forge bus listeners then feed ServerSide with command registration,
 * ticks, logouts and shutdown. On a client, ForgeClient adds its own listeners.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.forge;

import com.peltatix.playerstatuses.ModLog;
import com.peltatix.playerstatuses.b.forge_1_21_1.network.StatusPayload;
import com.peltatix.playerstatuses.b.forge_1_21_1.server.ServerSide;
import com.peltatix.playerstatuses.b.forge_1_21_1.server.StatusCommand;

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

/** Player Statuses Forge 1.21.1 entry point — wires the shared core to Forge events. */
public final class PlayerStatusesForge {

    private static final Logger LOGGER = LoggerFactory.getLogger("Player Statuses");
    /**
     * The channel is named with the StatusPayload type id, so the payload type and the channel
     * share one identifier.
     */
    private static final EventNetworkChannel CHANNEL = ChannelBuilder
            .named(StatusPayload.TYPE.id())
            .optional() // peers without the mod may still connect
            .eventNetworkChannel();

    public PlayerStatusesForge(FMLJavaModLoadingContext context) {
        // INFO and WARN map directly; every other level is logged as an error.
        ModLog.use((level, message) -> {
            switch (level) {
                case INFO -> LOGGER.info(message);
                case WARN -> LOGGER.warn(message);
                default -> LOGGER.error(message);
            }
        });

        ServerSide.init(FMLPaths.CONFIGDIR.get());
        // The frame array is wrapped without copying and sent only to the given player.
        ServerSide.useSender((player, data) -> CHANNEL.send(
                new FriendlyByteBuf(Unpooled.wrappedBuffer(data)),
                PacketDistributor.PLAYER.with(player)));

        CHANNEL.addListener((CustomPayloadEvent e) -> {
            FriendlyByteBuf payload = e.getPayload();
            if (payload == null) {
                return;
            }
            // The readable bytes are copied with getBytes at the reader index, which leaves the
            // buffer's reader index unchanged. The copy gives the deferred work its own array,
            // independent of the payload buffer.
            byte[] bytes = new byte[payload.readableBytes()];
            payload.getBytes(payload.readerIndex(), bytes);
            CustomPayloadEvent.Context ctx = e.getSource();
            ServerPlayer sender = ctx.getSender();
            // A non-null sender means a player sent the packet to this server. The client branch
            // also requires the client dist, so ForgeClient is only used in a client.
            if (sender != null) {
                // Handling is deferred with enqueueWork instead of running inside the network
                // event.
                ctx.enqueueWork(() -> ServerSide.onClientMessage(sender, bytes));
            } else if (ctx.isClientSide() && FMLEnvironment.dist == Dist.CLIENT) {
                ctx.enqueueWork(() -> ForgeClient.onServerMessage(bytes));
            }
            // The packet is marked handled in every case, including packets that matched neither
            // branch.
            ctx.setPacketHandled(true);
        });

        MinecraftForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                StatusCommand.register(e.getDispatcher()));
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent e) -> {
            // Only the end phase is handled, so ServerSide ticks once per server tick.
            if (e.phase != TickEvent.Phase.END) {
                return;
            }
            // Ticks are skipped when no current server is available.
            if (ServerLifecycleHooks.getCurrentServer() != null) {
                ServerSide.tick(ServerLifecycleHooks.getCurrentServer());
            }
        });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) -> {
            Player entity = e.getEntity();
            // ServerSide.left takes a ServerPlayer, so other Player types are ignored.
            if (entity instanceof ServerPlayer player) {
                ServerSide.left(player);
            }
        });
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> ServerSide.stop());

        // Client wiring comes last, after the server side is set up, and only in the client dist.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClient.init(context, FMLPaths.CONFIGDIR.get(), CHANNEL);
        }
    }
}
