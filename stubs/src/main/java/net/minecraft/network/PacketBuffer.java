// Stand-in for Minecraft's PacketBuffer under MCP names (1.16.5), not the real one: wraps a netty
// buffer and passes on the byte calls this mod makes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class PacketBuffer {
    private final ByteBuf source;

    public PacketBuffer(ByteBuf source) { this.source = source; }

    public ByteBuf unwrap() { return source; }

    public int readableBytes() { return source.readableBytes(); }

    public int readerIndex() { return source.readerIndex(); }

    public PacketBuffer getBytes(int index, byte[] dst) {
        source.getBytes(index, dst);
        return this;
    }

    public PacketBuffer readBytes(byte[] dst) {
        source.readBytes(dst);
        return this;
    }

    public PacketBuffer writeBytes(byte[] src) {
        source.writeBytes(src);
        return this;
    }
}
