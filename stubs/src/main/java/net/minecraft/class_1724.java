// Stand-in for the Minecraft type class_1724 (HorseScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1724 extends class_1703 {
    public class_1724(int syncId) {
        super(syncId);
    }
}
