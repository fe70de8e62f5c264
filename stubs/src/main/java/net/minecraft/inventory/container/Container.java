// Stand-in for Minecraft's Container under MCP names (1.16.5), not the real one: a menu's slots.
package net.minecraft.inventory.container;

import java.util.ArrayList;
import java.util.List;

public abstract class Container {
    public final List<Slot> field_75151_b = new ArrayList<>();

    protected Container() {}

    public Slot func_75146_a(Slot slot) {
        field_75151_b.add(slot);
        return slot;
    }
}
