// Stand-in for Minecraft's MerchantMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class MerchantMenu extends AbstractContainerMenu {
    public MerchantMenu() {}
}
