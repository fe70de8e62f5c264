// Stand-in for Minecraft's CrafterMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class CrafterMenu extends AbstractContainerMenu {
    public CrafterMenu() {}
}
