/*
 * Wraps one frame of raw bytes as a custom payload under the playerstatuses:status id. CODEC
 * writes the array as-is and reads back every remaining byte, with no length prefix, so a frame
 * must fill the rest of the buffer.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** The one status/command packet; {@code data} is the raw wire frame. */
public final class StatusPayload implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StatusPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data),
            buf -> {
                // Reading takes all readable bytes, so an empty buffer yields a zero-length array.
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new StatusPayload(bytes);
            });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // The caller's array is stored and data() returns that same array, so both share it.
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
