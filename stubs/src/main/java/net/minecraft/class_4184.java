// Stand-in for the Minecraft type class_4184 (Camera) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_4184 {
    private class_243 field_18712 = class_243.field_1353;
    private final class_1158 rotation = new class_1158();

    public class_243 method_19326() {
        return field_18712;
    }

    public class_1158 method_23767() {
        return rotation;
    }

    public void setPos(class_243 pos) {
        this.field_18712 = pos;
    }
}
