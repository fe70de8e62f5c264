/*
 * Classifies a player's open container menu as an Activity by testing its runtime type against
 * groups of vanilla menu classes in a fixed order, returning at the first match. A null menu gives
 * NONE, and the player's own inventory counts only when the caller's flag allows it. Menus that
 * match no listed type fall through to checks on the class name, and anything left after those is
 * BUSY.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1;

import com.peltatix.playerstatuses.Activity;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.AbstractFurnaceMenu;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.EnchantmentMenu;
import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.HorseInventoryMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.LecternMenu;
import net.minecraft.world.inventory.LoomMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.SmithingMenu;
import net.minecraft.world.inventory.StonecutterMenu;

/**
 * Maps a player's open container menu to an {@link Activity}.
 */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * Each instanceof test also matches subclasses of the named menu, so a menu extending one of
     * these types takes that group's activity.
     */
    public static Activity of(AbstractContainerMenu menu, boolean inventoryInclEquipment) {
        if (menu == null) {
            return Activity.NONE;
        }
        if (menu instanceof InventoryMenu) {
            // With the flag false, the player's own inventory screen gives NONE, the same as
            // having no menu open.
            return inventoryInclEquipment ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof CraftingMenu
            || menu instanceof StonecutterMenu
            || menu instanceof LoomMenu
            || menu instanceof CartographyTableMenu
            || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        if (menu instanceof ChestMenu
            || menu instanceof ShulkerBoxMenu
            || menu instanceof HopperMenu
            || menu instanceof DispenserMenu
            || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // Testing the abstract base covers every menu that extends AbstractFurnaceMenu through one
        // check.
        if (menu instanceof AbstractFurnaceMenu || menu instanceof BrewingStandMenu) {
            return Activity.FURNACE;
        }
        if (menu instanceof EnchantmentMenu || menu instanceof BeaconMenu) {
            return Activity.ENCHANTING;
        }
        if (menu instanceof AnvilMenu || menu instanceof GrindstoneMenu) {
            return Activity.ANVIL;
        }
        if (menu instanceof MerchantMenu) {
            return Activity.TRADING;
        }
        if (menu instanceof LecternMenu) {
            return Activity.BOOK;
        }
        // The crafter menu is matched by its class name.
        String cls = menu.getClass().getName();
        // The exact name must match, so a subclass of this menu with its own name skips this
        // branch and reaches the prefix test below.
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other vanilla menu reads as "in a container"; unknown menus read as busy.
        if (cls.startsWith("net.minecraft.")) {
            // The prefix test comes after every specific check, so listed vanilla menus keep their
            // own activity. For example, a menu class under net.minecraft that is not listed gives
            // CONTAINER, and a menu in another package gives BUSY.
            return Activity.CONTAINER;
        }
        return Activity.BUSY;
    }
}
