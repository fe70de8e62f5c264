// Stand-in for the Minecraft type class_638 (ClientWorld) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_638 extends class_1937 {
}
