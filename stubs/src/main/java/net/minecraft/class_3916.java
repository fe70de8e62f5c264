// Stand-in for the Minecraft type class_3916 (LecternScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_3916 extends class_1703 {
    public class_3916(int syncId) {
        super(syncId);
    }
}
