// Stand-in for the Minecraft type class_8113 (DisplayEntity) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_8113 extends class_1297 {
    public class_8114 billboardMode = class_8114.field_42407;

    public class_8113(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    /** Found by the mod by its shape (void, one class_8114 parameter), not by name. */
    private void setBillboardMode(class_8114 mode) {
        this.billboardMode = mode;
    }

    public enum class_8114 {
        field_42407,
        field_42408,
        field_42409,
        field_42410
    }

    public static class class_8123 extends class_8113 {
        public class_2561 text = class_2561.method_43473();

        public class_8123(class_1299<?> type, class_1937 world) {
            super(type, world);
        }

        /** Found by the mod by its shape (void, one class_2561 parameter), not by name. */
        private void setText(class_2561 text) {
            this.text = text;
        }
    }
}
