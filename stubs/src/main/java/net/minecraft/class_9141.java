// Stand-in for the Minecraft type class_9141 (PacketDecoder) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

@FunctionalInterface
public interface class_9141<I, T> {
    T decode(I buf);
}
