/*
 * Carries an opaque byte array as a custom packet on the playerstatuses:status channel. The codec
 * writes the bytes with no length prefix and reads back every remaining readable byte, so one
 * payload fills the whole packet body. The array is stored and returned without copying.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class StatusPayload implements CustomPacketPayload {
    public static final Type<StatusPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));
    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new StatusPayload(bytes);
            });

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
