// Stand-in for the Minecraft type class_591 (PlayerEntityModel) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_591<T> extends class_572<T> {
}
