// Stand-in for Minecraft's EnchantmentMenu, not the real one: a menu kind this mod tells apart by type.
package net.minecraft.world.inventory;

public class EnchantmentMenu extends AbstractContainerMenu {
    public EnchantmentMenu() {}
}
