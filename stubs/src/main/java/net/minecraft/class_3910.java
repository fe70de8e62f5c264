// Stand-in for the Minecraft type class_3910 (CartographyTableScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3910 extends class_1703 {
    public class_3910(int syncId) {
        super(syncId);
    }
}
