// Stand-in for the Minecraft type class_1707 (GenericContainerScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1707 extends class_1703 {
    public class_1707(int syncId) {
        super(syncId);
    }
}
