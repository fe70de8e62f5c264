// Stand-in for Minecraft's GrindstoneMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class GrindstoneMenu extends AbstractContainerMenu {
    public GrindstoneMenu() {}
}
