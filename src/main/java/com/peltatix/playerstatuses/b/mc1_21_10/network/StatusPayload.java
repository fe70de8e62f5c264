/*
 * Wraps a raw byte array as one network payload under the playerstatuses:status id. The codec
 * writes the array unchanged and reads back every remaining byte, so all framing and message kinds
 * live inside the bytes.
 */
package com.peltatix.playerstatuses.b.mc1_21_10.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** One plugin channel carrying all status packets, both directions. */
public final class StatusPayload implements class_8710 {

    public static final class_8710.class_9154<StatusPayload> TYPE =
            new class_8710.class_9154<>(class_2960.method_60655("playerstatuses", "status"));

    public static final class_9139<class_2540, StatusPayload> CODEC = class_9139.method_56437(
            (buf, pkt) -> buf.method_52983(pkt.data),
            buf -> {
                // All readable bytes are taken, so the payload must be the only content of the
                // buffer; an empty buffer gives a zero-length array.
                byte[] b = new byte[buf.readableBytes()];
                buf.method_52979(b);
                return new StatusPayload(b);
            });

    private final byte[] data;

    public StatusPayload(byte[] data) {
        // The array is stored without a copy, and data() hands back that same array.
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
