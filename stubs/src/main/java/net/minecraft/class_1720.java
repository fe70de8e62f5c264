// Stand-in for the Minecraft type class_1720 (AbstractFurnaceScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1720 extends class_1703 {
    private final class_3913 field_17286;

    public class_1720(int syncId, class_3913 propertyDelegate) {
        super(syncId);
        this.field_17286 = propertyDelegate;
    }
}
