// Stand-in for Minecraft's DispenserMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu() {}
}
