// Stand-in for the Minecraft type class_239 (HitResult) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_239 {
    private final class_243 pos;
    private final class_240 type;

    public class_239(class_243 pos, class_240 type) {
        this.pos = pos;
        this.type = type;
    }

    public class_240 method_17783() {
        return type;
    }

    public class_243 method_17784() {
        return pos;
    }

    public enum class_240 {
        field_1333,
        field_1332,
        field_1331
    }
}
