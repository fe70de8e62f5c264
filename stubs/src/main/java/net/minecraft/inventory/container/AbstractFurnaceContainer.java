// Stand-in for Minecraft's AbstractFurnaceContainer under MCP names (1.16.5), not the real one: a
// container with the furnace's four synced values in a private field.
package net.minecraft.inventory.container;

import net.minecraft.util.IIntArray;
import net.minecraft.util.IntArray;

public abstract class AbstractFurnaceContainer extends Container {
    private final IIntArray field_217064_e;

    protected AbstractFurnaceContainer(IIntArray data) { this.field_217064_e = data; }

    protected AbstractFurnaceContainer() { this(new IntArray(4)); }
}
