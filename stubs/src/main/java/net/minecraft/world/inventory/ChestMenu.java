// Stand-in for Minecraft's ChestMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu() {}
}
