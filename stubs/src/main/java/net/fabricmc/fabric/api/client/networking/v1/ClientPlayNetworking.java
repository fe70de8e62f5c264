/*
 * Stand-in for Fabric API's ClientPlayNetworking, not the real one: holds only what this mod calls,
 * in the channel form (1.16-1.20.4) and the payload form (1.20.5+). It keeps the receivers the mod
 * registers, the channels the connected server declared, and what was sent to it. The payload
 * form takes intermediary (class_8710) and official (CustomPacketPayload) payloads alike.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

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
    }

    public static void send(class_8710 payload) {
        SENT.add(payload);
    }

    public static void send(CustomPacketPayload payload) {
        SENT.add(payload);
    }

    /** The game's part: the channels or payload types the connected server said it receives. */
    public static void declareServerChannels(Set<?> channels) {
        SERVER_CHANNELS.clear();
        SERVER_CHANNELS.addAll(channels);
    }

    /** The receivers registered so far, channel ids and payload types, for a launcher to report. */
    public static Map<Object, Object> receivers() {
        Map<Object, Object> all = new LinkedHashMap<>(CHANNEL_RECEIVERS);
        all.putAll(PAYLOAD_RECEIVERS);
        return Collections.unmodifiableMap(all);
    }

    /** The game's part: the receiver for a channel id or payload type, null when none. */
    public static Object receiver(Object channelOrType) {
        Object handler = CHANNEL_RECEIVERS.get(channelOrType);
        return handler != null ? handler : PAYLOAD_RECEIVERS.get(channelOrType);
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

        PacketSender responseSender();
    }
}
