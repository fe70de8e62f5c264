// Stand-in for the Minecraft type class_1723 (PlayerScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1723 extends class_1703 {
    public class_1723() {
        super(0);
    }
}
