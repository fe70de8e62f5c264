// Stand-in for Minecraft's BeaconMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class BeaconMenu extends AbstractContainerMenu {
    public BeaconMenu() {}
}
