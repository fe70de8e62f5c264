// Stand-in for Minecraft's FurnaceContainer under MCP names (1.16.5), not the real one.
package net.minecraft.inventory.container;

import net.minecraft.util.IIntArray;

public class FurnaceContainer extends AbstractFurnaceContainer {
    public FurnaceContainer(IIntArray data) { super(data); }
}
