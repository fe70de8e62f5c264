// Stand-in for the Minecraft type class_1706 (AnvilScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1706 extends class_1703 {
    public class_1706(int syncId) {
        super(syncId);
    }
}
