// Stand-in for the Minecraft type class_3803 (GrindstoneScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3803 extends class_1703 {
    public class_3803(int syncId) {
        super(syncId);
    }
}
