// Stand-in for the Minecraft type class_1733 (ShulkerBoxScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1733 extends class_1703 {
    public class_1733(int syncId) {
        super(syncId);
    }
}
