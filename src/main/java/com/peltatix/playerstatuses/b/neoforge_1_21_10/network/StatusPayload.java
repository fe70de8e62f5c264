/*
 * Wraps an opaque byte array as the playerstatuses:status custom payload and defines how it is
 * written to and read from the wire.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Bridges the core's opaque byte messages into the payload the channel requires.
 */
public final class StatusPayload implements CustomPacketPayload {

    public static final Type<StatusPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

    /**
     * Bytes are written raw with no length prefix, and decoding takes every remaining readable
     * byte. The payload must therefore fill the rest of the buffer, and an empty buffer yields a
     * zero-length array.
     */
    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeBytes(payload.data),
                    buf -> {
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.readBytes(bytes);
                        return new StatusPayload(bytes);
                    });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // Keeps the caller's array by reference, and data() returns that same array.
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
