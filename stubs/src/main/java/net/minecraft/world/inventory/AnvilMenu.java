// Stand-in for Minecraft's AnvilMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class AnvilMenu extends AbstractContainerMenu {
    public AnvilMenu() {}
}
