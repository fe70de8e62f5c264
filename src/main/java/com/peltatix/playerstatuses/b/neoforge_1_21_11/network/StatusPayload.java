/*
 * Wraps an opaque byte array as a custom payload with the id playerstatuses:status, used in both
 * directions. The codec writes the bytes raw, with no length prefix. On decode it reads everything
 * left in the buffer, so the payload must be the whole remaining content of its frame.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Bidirectional status payload; {@code data} is a {@link com.peltatix.playerstatuses.StatusMessages StatusMessages} packet. */
public final class StatusPayload implements CustomPacketPayload {

    public static final Type<StatusPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("playerstatuses", "status"));

    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data),
            buf -> {
                // Without a length prefix, readableBytes is the only source of the payload size;
                // an empty buffer yields a zero-length array.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new StatusPayload(bytes);
            });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // The array is stored as given, not copied, so later changes by the caller show through
        // data().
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
