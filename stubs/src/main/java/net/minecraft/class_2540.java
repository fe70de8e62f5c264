// Stand-in for the Minecraft type class_2540 (PacketByteBuf); a view over a netty buffer (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;

@SuppressWarnings("deprecation")
public class class_2540 extends DuplicatedByteBuf {
    public class_2540(ByteBuf parent) {
        super(parent);
    }

    public class_2540 method_52952(int index, byte[] dst) {
        getBytes(index, dst);
        return this;
    }

    public class_2540 method_52979(byte[] dst) {
        readBytes(dst);
        return this;
    }

    public class_2540 method_52983(byte[] src) {
        writeBytes(src);
        return this;
    }
}
