// Stand-in for Minecraft's SmithingMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class SmithingMenu extends AbstractContainerMenu {
    public SmithingMenu() {}
}
