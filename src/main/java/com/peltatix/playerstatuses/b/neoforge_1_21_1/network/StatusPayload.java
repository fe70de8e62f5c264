/*
 * Carries a raw byte array as the mod's custom packet under the playerstatuses:status id. The
 * codec writes the bytes with no length prefix and reads back every remaining readable byte, so
 * one payload always fills the whole packet body.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The mod's custom payload: raw message bytes.
 */
public final class StatusPayload implements CustomPacketPayload {

  public static final Type<StatusPayload> TYPE = new Type<>(
      ResourceLocation.fromNamespaceAndPath("playerstatuses", "status"));

  public static final StreamCodec<FriendlyByteBuf, StatusPayload> CODEC =
      StreamCodec.of(
          (buf, payload) -> buf.writeBytes(payload.data),
          buf -> {
            // Since there is no length prefix, all remaining bytes form the message; an empty body
            // gives a zero-length array.
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            return new StatusPayload(bytes);
          });

  /**
   * The array is stored and returned as given, so the caller and the payload share the same array.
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
