// Stand-in for Minecraft's CraftingMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class CraftingMenu extends AbstractContainerMenu {
    public CraftingMenu() {}
}
