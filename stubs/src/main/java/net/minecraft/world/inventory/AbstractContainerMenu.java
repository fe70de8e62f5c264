// Stand-in for Minecraft's AbstractContainerMenu (official names with SRG aliases), not the real
// one: a menu's slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final List<Slot> f_38839_ = slots;

    protected AbstractContainerMenu() {}

    public Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

}
