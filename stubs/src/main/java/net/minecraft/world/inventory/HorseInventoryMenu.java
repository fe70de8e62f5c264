// Stand-in for Minecraft's HorseInventoryMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class HorseInventoryMenu extends AbstractContainerMenu {
    public HorseInventoryMenu() {}
}
