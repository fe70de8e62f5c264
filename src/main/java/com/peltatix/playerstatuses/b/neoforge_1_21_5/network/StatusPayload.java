/*
 * Wraps a byte array as a custom packet payload under a fixed type id, with a codec that copies
 * the bytes verbatim and adds no length prefix.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// The one custom payload, used in both directions; it carries the raw message bytes.
public final class StatusPayload implements CustomPacketPayload {

  public static final Type<StatusPayload> TYPE =
      new Type<>(ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

  /**
   * With no length prefix the decoder takes every readable byte, so the payload must fill its
   * buffer alone; an empty array round-trips as an empty payload.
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

  /**
   * The array is kept as given and data() returns that same array, so it must not be changed after
   * the payload is built.
   */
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
