// Stand-in for Minecraft's FurnaceMenu, not the real one: the plain furnace's menu.
package net.minecraft.world.inventory;

public class FurnaceMenu extends AbstractFurnaceMenu {
    public FurnaceMenu(ContainerData data) { super(data); }
}
