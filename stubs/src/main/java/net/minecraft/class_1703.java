// Stand-in for the Minecraft type class_1703 (ScreenHandler) (Fabric intermediary name), not the real one;
// it holds only what this mod calls.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1703 {
    public final List<class_1735> field_7761 = new ArrayList<>();
    public class_1703(int syncId) {
    }

    public class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }
}
