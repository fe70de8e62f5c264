// Stand-in for Minecraft's LoomMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class LoomMenu extends AbstractContainerMenu {
    public LoomMenu() {}
}
