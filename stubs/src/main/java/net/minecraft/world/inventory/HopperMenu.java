// Stand-in for Minecraft's HopperMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu() {}
}
