// Stand-in for the Minecraft type class_498 (SignEditScreen) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_498 extends class_7743 {
    public class_498() {
    }
}
