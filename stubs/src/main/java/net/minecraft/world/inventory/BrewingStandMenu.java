// Stand-in for Minecraft's BrewingStandMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class BrewingStandMenu extends AbstractContainerMenu {
    public BrewingStandMenu() {}
}
