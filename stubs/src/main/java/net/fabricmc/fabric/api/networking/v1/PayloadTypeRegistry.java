/*
 * Stand-in for Fabric API's PayloadTypeRegistry, not the real one: holds only what this mod calls.
 * One registry per play direction, reached by the older (playC2S/playS2C) and the newer
 * (serverboundPlay/clientboundPlay) getter names; each keeps the payload types and their codecs,
 * intermediary (class_8710) and official (CustomPacketPayload) ones alike.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry();
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry();

    private final Map<Object, Object> codecs = new LinkedHashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry playC2S() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry playS2C() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public void register(class_8710.class_9154<?> type, class_9139<?, ?> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("payload type registered twice: " + type);
        }
    }

    public void register(CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec) {
        if (codecs.putIfAbsent(type, codec) != null) {
            throw new IllegalArgumentException("payload type registered twice: " + type);
        }
    }

    /** The payload types registered so far with their codecs, for the game and a launcher. */
    public Map<Object, Object> codecs() {
        return Collections.unmodifiableMap(codecs);
    }
}
