// Stand-in for the Minecraft type class_1716 (Generic3x3ContainerScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1716 extends class_1703 {
    public class_1716(int syncId) {
        super(syncId);
    }
}
