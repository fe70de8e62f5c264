// Stand-in for the Minecraft type class_572 (BipedEntityModel) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

public class class_572<T> {
    public class_573 field_3395 = class_573.field_3409;
    public class_573 field_3399 = class_573.field_3409;
    public float field_3447;

    public enum class_573 {
        field_3409,
        field_3410,
        field_3406
    }
}
