// Stand-in for the Minecraft type class_9066 (EntityAttachments) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_9066 {
    private final float height;

    public class_9066(float height) {
        this.height = height;
    }

    public class_243 method_55675(class_9064 type, int index, float yaw) {
        return new class_243(0, type == class_9064.field_47745 ? height : 0, 0);
    }
}
