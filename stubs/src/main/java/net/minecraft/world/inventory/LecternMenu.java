// Stand-in for Minecraft's LecternMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class LecternMenu extends AbstractContainerMenu {
    public LecternMenu() {}
}
