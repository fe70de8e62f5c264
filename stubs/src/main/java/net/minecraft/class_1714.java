// Stand-in for the Minecraft type class_1714 (CraftingScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1714 extends class_1703 {
    public class_1714(int syncId) {
        super(syncId);
    }
}
