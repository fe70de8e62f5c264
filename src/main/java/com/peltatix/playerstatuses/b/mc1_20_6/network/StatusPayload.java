/*
 * Wraps an opaque byte array as a network payload under the identifier playerstatuses:status, with
 * a codec that writes the array out and reads it back whole.
 */
package com.peltatix.playerstatuses.b.mc1_20_6.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public final class StatusPayload implements class_8710 {

    public static final class_8710.class_9154<StatusPayload> TYPE =
            new class_8710.class_9154<>(new class_2960("playerstatuses", "status"));

    public static final class_9139<class_2540, StatusPayload> CODEC =
            class_9139.method_56437(
                    (buf, payload) -> buf.method_52983(payload.data),
                    buf -> {
                        // The reader takes every remaining readable byte, so one payload fills the
                        // rest of the buffer and the array length equals whatever was left.
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new StatusPayload(bytes);
                    }
            );

    private final byte[] data;

    public StatusPayload(byte[] data) {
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
