// Stand-in for the Minecraft type class_1299 (EntityType) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.function.BiFunction;

public class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = new class_1299<>("player", null);
    public static final class_1299<class_8113.class_8123> TEXT_DISPLAY = new class_1299<>("text_display", class_8113.class_8123::new);

    private final String id;
    private final BiFunction<class_1299<T>, class_1937, T> factory;

    public class_1299(String id, BiFunction<class_1299<T>, class_1937, T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public String method_35050() {
        return id;
    }

    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }
}
