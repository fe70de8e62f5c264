/*
 * Declares the status payload type, whose id also names the Forge channel, and a codec that
 * carries an opaque byte array with no length prefix.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class StatusPayload implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StatusPayload> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

    /**
     * Encoding writes the bytes as they are, and decoding takes every remaining readable byte, so
     * the payload must fill the rest of the buffer.
     */
    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
        (buf, payload) -> buf.writeBytes(payload.data),
        buf -> {
            byte[] data = new byte[buf.readableBytes()];
            buf.readBytes(data);
            return new StatusPayload(data);
        }
    );

    private final byte[] data;

    public StatusPayload(byte[] data) {
        this.data = data;
    }

    /**
     * Returns the stored array itself, so callers share it with this payload.
     */
    public byte[] data() {
        return data;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
