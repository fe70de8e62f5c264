// Stand-in for Minecraft's CartographyTableMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class CartographyTableMenu extends AbstractContainerMenu {
    public CartographyTableMenu() {}
}
