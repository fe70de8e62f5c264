/*
 * Custom-payload type that carries an opaque byte array. The codec writes the array as-is and
 * reads back every remaining byte, with no length prefix, so one payload always fills its whole
 * packet. The same TYPE identifier serves both directions.
 */
package com.peltatix.playerstatuses.b.forge_26.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Raw plugin-message payload carrying one wire message (see StatusMessages). */
public final class StatusPayload implements CustomPacketPayload {
    /** One shared packet id for both directions. */
    public static final Type<StatusPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("playerstatuses", "status"));

    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data),
            buf -> {
                // Reading takes all readable bytes, so an empty packet yields a zero-length array
                // rather than an error.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new StatusPayload(bytes);
            });

    /**
     * The array is kept as passed in; data() returns that same instance.
     */
    private final byte[] data;

    public StatusPayload(byte[] data) {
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
