/*
 * Wraps an already encoded byte packet as a custom payload with the id playerstatuses:status.
 * CODEC writes the array unchanged and, when reading, takes every readable byte. So the payload
 * has no length prefix and must be the last thing in its buffer.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Кастомный payload {@code playerstatuses:status} на Forge 1.21.10.
 * <p>
 * Байты-пакет уже собраны {@link com.peltatix.playerstatuses.StatusMessages} на общей
 * стороне — здесь они только передаются как {@link CustomPacketPayload}.
 * {@link StreamCodec} пишет байты как есть и при чтении забирает всё, что осталось
 * в буфере.
 */
public final class StatusPayload implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<StatusPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

    public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.data),
            buf -> {
                byte[] bytes = new byte[buf.readableBytes()];
                // readBytes moves the reader index to the end: 12 readable bytes become a 12-byte
                // array and an empty buffer.
                buf.readBytes(bytes);
                return new StatusPayload(bytes);
            });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // The array is kept by reference, not copied.
        this.data = data;
    }

    /** Байты-пакет, в виде которых он пришёл/будет отправлен. */
    public byte[] data() {
        return data;
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
