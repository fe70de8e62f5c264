// Stand-in for the Minecraft type class_1735 (Slot) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_1735 {
    public final int field_7873;
    public final int field_7872;
    public int field_7874;
    private class_1799 stack = class_1799.field_8037;

    public class_1735(int x, int y) {
        this.field_7873 = x;
        this.field_7872 = y;
    }

    public class_1799 method_7677() {
        return stack;
    }

    public void method_7673(class_1799 stack) {
        this.stack = stack;
    }

    public int method_7676(class_1799 stack) {
        return Math.min(64, stack.method_7914());
    }
}
