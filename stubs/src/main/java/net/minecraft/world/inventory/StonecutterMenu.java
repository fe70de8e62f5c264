// Stand-in for Minecraft's StonecutterMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class StonecutterMenu extends AbstractContainerMenu {
    public StonecutterMenu() {}
}
