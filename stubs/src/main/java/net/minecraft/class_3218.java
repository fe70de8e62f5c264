// Stand-in for the Minecraft type class_3218 (ServerWorld) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3218 extends class_1937 {
}
