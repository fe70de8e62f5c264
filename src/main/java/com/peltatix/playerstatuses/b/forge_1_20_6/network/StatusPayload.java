/*
 * Wraps the raw bytes of one playerstatuses:status message as a vanilla custom payload. CODEC
 * writes the array verbatim and reads back everything left in the buffer, so there is no length
 * prefix and the payload must be the last thing in its buffer. TYPE gives the channel id, which
 * PlayerStatusesForge also uses to name its channel.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Сетевое сообщение playerstatuses:status: payload — байты бинарной раскладки
 * {@code StatusMessages}.
 */
public final class StatusPayload implements CustomPacketPayload {
    public static final Type<StatusPayload> TYPE = new Type<>(
            new ResourceLocation("playerstatuses", "status"));

    /**
     * Encoding and decoding are exact inverses: N bytes written are read back as an N-byte array.
     */
    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> buf.writeBytes(payload.data),
                    buf -> {
                        byte[] data = new byte[buf.readableBytes()];
                        buf.readBytes(data);
                        return new StatusPayload(data);
                    });

    /**
     * Stored as given, without a copy, so callers share the array.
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
