// Stand-in for the Minecraft type class_9142 (PacketEncoder) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

@FunctionalInterface
public interface class_9142<O, T> {
    void encode(O buf, T value);
}
