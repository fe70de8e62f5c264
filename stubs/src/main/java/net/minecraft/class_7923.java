// Stand-in for the Minecraft type class_7923 (Registries) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.List;

public class class_7923 {
    public static final List<class_1299<?>> field_41177 = List.of(class_1299.field_6097, class_1299.TEXT_DISPLAY);
}
