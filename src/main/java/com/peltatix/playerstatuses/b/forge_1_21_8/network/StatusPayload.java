/*
 * Wraps an unframed byte array as a vanilla custom payload whose type id also names the Forge
 * channel. The codec writes the array as is and on reading takes every remaining readable byte, so
 * the payload must be the last thing in its buffer. data() returns the stored array itself, not a
 * copy.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class StatusPayload implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StatusPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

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
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
