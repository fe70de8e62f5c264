// Stand-in for the Minecraft type class_2716 (EntitiesDestroyS2CPacket) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_2716 implements class_2596 {
    public final int[] ids;

    public class_2716(int... ids) {
        this.ids = ids;
    }
}
