/*
 * Stand-in for Fabric API's ClientPlayNetworking, not the real one: holds only what this mod calls,
 * in the channel form (1.16-1.20.4) and the payload form (1.20.5+). It keeps the receivers the mod
 * registers, the channels the connected server declared, and what was sent to it. The payload
 * form takes intermediary (class_8710) and official (CustomPacketPayload) payloads alike.
 * What the mod sends goes on the stand-in wire (standin.session.Wire) from the local player to the
 * server, as the bytes the game would write; receive is the game's part for bytes coming from the
 * server.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import standin.session.Wire;

public final class ClientPlayNetworking {
    private static final Map<Object, PlayChannelHandler> CHANNEL_RECEIVERS = new LinkedHashMap<>();
    private static final Map<Object, PlayPayloadHandler<?>> PAYLOAD_RECEIVERS = new LinkedHashMap<>();
    private static final Set<Object> SERVER_CHANNELS = new HashSet<>();
    private static final List<Object> SENT = new ArrayList<>();

    private ClientPlayNetworking() {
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

    public static boolean canSend(class_2960 channel) {
        return SERVER_CHANNELS.contains(channel);
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return SERVER_CHANNELS.contains(type);
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return SERVER_CHANNELS.contains(type);
    }

    public static void send(class_2960 channel, class_2540 buf) {
        SENT.add(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.getBytes(buf.readerIndex(), bytes);
        Wire.send(localName(), "server", channel.toString(), bytes);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(class_8710 payload) {
        SENT.add(payload);
        class_9139 codec = (class_9139) PayloadTypeRegistry.playC2S().codecs().get(payload.method_56479());
        class_2540 buf = new class_2540(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        Wire.send(localName(), "server", payload.method_56479().comp_2242().toString(), bytes);
    }

    private static String localName() {
        class_310 client = class_310.method_1551();
        return client != null && client.field_1724 != null ? client.field_1724.method_5477().getString() : "?";
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
        StreamCodec codec = (StreamCodec) PayloadTypeRegistry.playC2S().codecs().get(payload.type());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        Minecraft client = Minecraft.getInstance();
        String name = client != null && client.player != null ? client.player.getName().getString() : "?";
        Wire.send(name, "server", String.valueOf(payload.type().id()), bytes);
    }

    /** The game's part: the channels or payload types the connected server said it receives. */
    public static void declareServerChannels(Set<?> channels) {
        SERVER_CHANNELS.clear();
        SERVER_CHANNELS.addAll(channels);
    }

    /** The game's part: the server's register packet named the channels it receives. */
    public static void declareServerChannelNames(Collection<String> names) {
        Set<Object> keys = new HashSet<>();
        for (Object key : CHANNEL_RECEIVERS.keySet()) if (names.contains(id(key))) keys.add(key);
        for (Object key : PAYLOAD_RECEIVERS.keySet()) if (names.contains(id(key))) keys.add(key);
        for (Object key : PayloadTypeRegistry.playC2S().codecs().keySet()) if (names.contains(id(key))) keys.add(key);
        declareServerChannels(keys);
    }

    /** The channel ids this client receives, as its register packet names them. */
    public static List<String> channelNames() {
        List<String> names = new ArrayList<>();
        for (Object key : receivers().keySet()) names.add(id(key));
        return names;
    }

    /** The game's part: bytes from the server on a channel go to the receiver registered for it. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void receive(class_310 client, String channel, byte[] bytes) {
        PacketSender responseSender = new PacketSender() {
        };
        for (Map.Entry<Object, PlayChannelHandler> e : CHANNEL_RECEIVERS.entrySet()) {
            if (id(e.getKey()).equals(channel)) {
                e.getValue().receive(client, client.method_1562(), new class_2540(Unpooled.wrappedBuffer(bytes)), responseSender);
            }
        }
        for (Map.Entry<Object, PlayPayloadHandler<?>> e : PAYLOAD_RECEIVERS.entrySet()) {
            if (!id(e.getKey()).equals(channel)) continue;
            Object codec = PayloadTypeRegistry.playS2C().codecs().get(e.getKey());
            Object payload = codec instanceof StreamCodec
                    ? ((StreamCodec) codec).decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes)))
                    : ((class_9139) codec).decode(new class_2540(Unpooled.wrappedBuffer(bytes)));
            ((PlayPayloadHandler) e.getValue()).receive(payload, new Context() {
                @Override
                public class_310 client() {
                    return client;
                }

            });
        }
    }

    private static String id(Object key) {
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

    /** What the mod sent to the server, buffers or payloads, oldest first. */
    public static List<Object> sent() {
        return Collections.unmodifiableList(SENT);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T> {
        void receive(T payload, Context context);
    }

    public interface Context {
        class_310 client();

    }
}
