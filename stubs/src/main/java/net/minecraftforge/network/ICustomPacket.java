/* Stand-in for Forge 1.18+'s ICustomPacket, not the real one: holds only what this mod calls. */
package net.minecraftforge.network;

public interface ICustomPacket<T> {
    T getThis();
}
