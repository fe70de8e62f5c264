// Stand-in for Minecraft's FriendlyByteBuf (official names), not the real one: wraps a netty
// buffer and passes on the byte calls this mod makes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }

    public ByteBuf slice() { return source.slice(); }

    public int readableBytes() { return source.readableBytes(); }

    public int readerIndex() { return source.readerIndex(); }

    public FriendlyByteBuf getBytes(int index, byte[] dst) {
        source.getBytes(index, dst);
        return this;
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        source.readBytes(dst);
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] src) {
        source.writeBytes(src);
        return this;
    }

    public FriendlyByteBuf writeBytes(ByteBuf src) {
        source.writeBytes(src);
        return this;
    }
}
