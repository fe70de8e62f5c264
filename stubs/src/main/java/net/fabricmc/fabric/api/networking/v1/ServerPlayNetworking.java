/*
 * Stand-in for Fabric API's ServerPlayNetworking, not the real one: holds only what this mod calls,
 * in the channel form (1.16-1.20.4) and the payload form (1.20.5+). It keeps the receivers the mod
 * registers, the channels each player's client declared, and what was sent to each player. The
 * payload form takes intermediary (class_8710) and official (CustomPacketPayload) payloads alike.
 * What is sent to a player (class_3222 or ServerPlayer) goes on the stand-in wire
 * (standin.session.Wire) as the bytes the game would write; receive is the game's part for bytes
 * coming from a client.
 */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.session.Wire;

public final class ServerPlayNetworking {
    private static final Map<Object, PlayChannelHandler> CHANNEL_RECEIVERS = new LinkedHashMap<>();
    private static final Map<Object, PlayPayloadHandler<?>> PAYLOAD_RECEIVERS = new LinkedHashMap<>();
    private static final Map<Object, Set<Object>> CLIENT_CHANNELS = new IdentityHashMap<>();
    private static final Map<Object, List<Object>> SENT = new IdentityHashMap<>();

    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return CHANNEL_RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return PAYLOAD_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        return PAYLOAD_RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(class_3222 player, class_2960 channel) {
        return CLIENT_CHANNELS.getOrDefault(player, Set.of()).contains(channel);
    }

    public static boolean canSend(class_3222 player, class_8710.class_9154<?> type) {
        return CLIENT_CHANNELS.getOrDefault(player, Set.of()).contains(type);
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return CLIENT_CHANNELS.getOrDefault(player, Set.of()).contains(type);
    }

    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        Wire.send("server", player.method_5477().getString(), channel.toString(), bytes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_3222 player, class_8710 payload) {
        SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(payload);
        class_9139 codec = (class_9139) PayloadTypeRegistry.playS2C().codecs().get(payload.method_56479());
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        Wire.send("server", player.method_5477().getString(), payload.method_56479().comp_2242().toString(), bytes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(payload);
        StreamCodec codec = (StreamCodec) PayloadTypeRegistry.playS2C().codecs().get(payload.type());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        Wire.send("server", player.getName().getString(), String.valueOf(payload.type().id()), bytes);
    }

    /** The game's part: the channels or payload types a player's client said it receives. */
    public static void declareClientChannels(Object player, Set<?> channels) {
        CLIENT_CHANNELS.put(player, new HashSet<>(channels));
    }

    /** The game's part: a client's register packet named the channels it receives. */
    public static void declareClientChannelNames(Object player, Collection<String> names) {
        Set<Object> keys = new HashSet<>();
        for (Object key : CHANNEL_RECEIVERS.keySet()) if (names.contains(id(key))) keys.add(key);
        for (Object key : PAYLOAD_RECEIVERS.keySet()) if (names.contains(id(key))) keys.add(key);
        for (Object key : PayloadTypeRegistry.playS2C().codecs().keySet()) if (names.contains(id(key))) keys.add(key);
        declareClientChannels(player, keys);
    }

    /** The channel ids this server receives, as its register packet names them. */
    public static List<String> channelNames() {
        List<String> names = new ArrayList<>();
        for (Object key : receivers().keySet()) names.add(id(key));
        return names;
    }

    /** The game's part: bytes from a player's client on a channel go to the receiver registered for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(MinecraftServer server, class_3222 player, String channel, byte[] bytes) {
        PacketSender responseSender = new PacketSender() {
        };
        for (Map.Entry<Object, PlayChannelHandler> e : CHANNEL_RECEIVERS.entrySet()) {
            if (id(e.getKey()).equals(channel)) {
                e.getValue().receive(server, player, player.field_13987, new class_2540(Unpooled.wrappedBuffer(bytes)), responseSender);
            }
        }
        for (Map.Entry<Object, PlayPayloadHandler<?>> e : PAYLOAD_RECEIVERS.entrySet()) {
            if (!id(e.getKey()).equals(channel)) continue;
            class_9139 codec = (class_9139) PayloadTypeRegistry.playC2S().codecs().get(e.getKey());
            Object payload = codec.decode(new class_2540(Unpooled.wrappedBuffer(bytes)));
            ((PlayPayloadHandler) e.getValue()).receive(payload, new Context() {
                @Override
                public MinecraftServer server() {
                    return server;
                }

                @Override
                @SuppressWarnings("unchecked")
                public <P> P player() {
                    return (P) player;
                }

            });
        }
    }

    /** The game's part (official names): bytes from a player's client go to the payload receiver registered for them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(MinecraftServer server, ServerPlayer player, String channel, byte[] bytes) {
        PacketSender responseSender = new PacketSender() {
        };
        for (Map.Entry<Object, PlayPayloadHandler<?>> e : PAYLOAD_RECEIVERS.entrySet()) {
            if (!id(e.getKey()).equals(channel)) continue;
            StreamCodec codec = (StreamCodec) PayloadTypeRegistry.playC2S().codecs().get(e.getKey());
            Object payload = codec.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
            ((PlayPayloadHandler) e.getValue()).receive(payload, new Context() {
                @Override
                public MinecraftServer server() {
                    return server;
                }

                @Override
                @SuppressWarnings("unchecked")
                public <P> P player() {
                    return (P) player;
                }

            });
        }
    }

    /** A channel id or payload type as the game writes its id. */
    static String id(Object key) {
        if (key instanceof class_8710.class_9154) return ((class_8710.class_9154<?>) key).comp_2242().toString();
        if (key instanceof CustomPacketPayload.Type) return String.valueOf(((CustomPacketPayload.Type<?>) key).id());
        return String.valueOf(key);
    }

    /** The receivers registered so far, channel ids and payload types, for a launcher to report. */
    public static Map<Object, Object> receivers() {
        Map<Object, Object> all = new LinkedHashMap<>(CHANNEL_RECEIVERS);
        all.putAll(PAYLOAD_RECEIVERS);
        return Collections.unmodifiableMap(all);
    }

    /** What the mod sent to a player, buffers or payloads, oldest first. */
    public static List<Object> sent(Object player) {
        return Collections.unmodifiableList(SENT.getOrDefault(player, List.of()));
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf,
                PacketSender responseSender);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        /** The sending player; typed by the caller, as intermediary and official-name bands both read it. */
        <P> P player();

    }
}
