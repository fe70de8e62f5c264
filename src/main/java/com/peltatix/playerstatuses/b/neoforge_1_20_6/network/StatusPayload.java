/*
 * Wraps one opaque byte array as the custom payload playerstatuses:status. The codec writes the
 * bytes raw, with no length prefix, and reads back everything readable, so each payload carries
 * exactly one message.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The single status payload: an opaque byte array written and read as-is. The common
 * module only deals in these bytes; this class wraps them in NeoForge's payload type.
 */
public final class StatusPayload implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<StatusPayload> TYPE =
            new CustomPacketPayload.Type<>(new ResourceLocation("playerstatuses", "status"));

    /**
     * The reader takes all remaining bytes, which is correct only because the payload owns the
     * whole buffer.
     */
    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                buf.readBytes(bytes);
                return new StatusPayload(bytes);
            });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // The array is kept as given, not copied, so callers must not change it after handing it
        // over.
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
