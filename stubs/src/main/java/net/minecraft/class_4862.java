// Stand-in for the Minecraft type class_4862 (SmithingScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_4862 extends class_1703 {
    public class_4862(int syncId) {
        super(syncId);
    }
}
