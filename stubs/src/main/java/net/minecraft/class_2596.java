// Stand-in for the Minecraft type class_2596 (Packet) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public interface class_2596 {
}
