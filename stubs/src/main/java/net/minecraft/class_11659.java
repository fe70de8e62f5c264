// Stand-in for the Minecraft type class_11659 (OrderedRenderCommandQueue of 1.21.9+); draws what is submitted right away (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_11659 {
    private final Map<Integer, class_11683> queues = new HashMap<>();
    public final class_327 font;

    public class_11659(class_327 font) {
        this.font = font;
    }

    public class_11683 method_73529(int order) {
        return queues.computeIfAbsent(order, o -> new class_11683(font));
    }
}
