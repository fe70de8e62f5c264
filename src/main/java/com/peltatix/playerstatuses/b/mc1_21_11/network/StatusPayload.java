/*
 * Wraps a raw byte array as a plugin-channel payload under the fixed playerstatuses:status id. The
 * codec writes the array's bytes on encode and, on decode, copies every readable byte left in the
 * buffer into a new array, so the payload carries no length prefix and is whatever remains of the
 * packet.
 */
package com.peltatix.playerstatuses.b.mc1_21_11.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Opaque byte[] carried as a registered plugin-channel payload. */
public final class StatusPayload implements class_8710 {
    public static final class_8710.class_9154<StatusPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("playerstatuses", "status"));

    public static final class_9139<class_2540, StatusPayload> CODEC = class_9139.method_56437(
            (buffer, payload) -> buffer.method_52983(payload.data),
            buffer -> {
                byte[] bytes = new byte[buffer.readableBytes()];
                buffer.method_52979(bytes);
                return new StatusPayload(bytes);
            });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // The array is stored and returned as given, so callers share it with this payload.
        this.data = data;
    }

    public byte[] data() {
        return data;
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return TYPE;
    }
}
