/* Stand-in for Forge 1.16's ICustomPacket, not the real one: holds only what this mod calls. */
package net.minecraftforge.fml.network;

public interface ICustomPacket<T> {
    T getThis();
}
