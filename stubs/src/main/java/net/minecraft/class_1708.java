// Stand-in for the Minecraft type class_1708 (BrewingStandScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1708 extends class_1703 {
    public class_1708(int syncId) {
        super(syncId);
    }
}
