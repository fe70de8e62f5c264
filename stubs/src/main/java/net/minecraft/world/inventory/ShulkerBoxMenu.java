// Stand-in for Minecraft's ShulkerBoxMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu() {}
}
