// Stand-in for the Minecraft type class_269 (Scoreboard) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public class class_269 {
    private final Map<class_8646, class_266> displayed = new EnumMap<>(class_8646.class);

    public class_266 method_1189(class_8646 slot) {
        return displayed.get(slot);
    }

    public class_266 method_1189(int slot) {
        return displayed.get(class_8646.values()[slot]);
    }
}
