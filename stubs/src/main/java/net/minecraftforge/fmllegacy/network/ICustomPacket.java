/* Stand-in for Forge 1.17's ICustomPacket, not the real one: holds only what this mod calls. */
package net.minecraftforge.fmllegacy.network;

public interface ICustomPacket<T> {
    T getThis();
}
