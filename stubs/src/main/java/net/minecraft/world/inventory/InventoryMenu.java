// Stand-in for Minecraft's InventoryMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {}
}
