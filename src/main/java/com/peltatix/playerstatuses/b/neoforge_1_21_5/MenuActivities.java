/*
 * Classifies an open container menu into an Activity by testing its runtime type against groups of
 * vanilla menu classes in a fixed order, returning the first match. Classes not covered by an
 * instanceof check are judged by their fully qualified name. A null menu yields NONE, and a value
 * is always returned.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5;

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
 * Maps the open container's menu class to the Activity it implies. The player's own
 * inventory (InventoryMenu) counts only when includePlayerInventory is true, otherwise
 * it is Activity.NONE.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * Never returns null, because every path ends in a constant and BUSY is the last fallback. The
     * checks use instanceof, so a subclass of a listed menu maps like its parent; for example, any
     * subclass of ChestMenu gets CONTAINER rather than BUSY.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // Handled before every group below, so the includePlayerInventory flag alone decides the
        // result for the player's own inventory.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // Crafting & utility tables first (specific), before generic containers.
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu
                || menu instanceof LoomMenu || menu instanceof CartographyTableMenu
                || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu || menu instanceof DispenserMenu
                || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // Because AbstractFurnaceMenu is tested as a base type, every subclass of it lands here,
        // and brewing stands share the same FURNACE status.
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
        // Reached only when no instanceof check matched; the binary class name drives the two
        // remaining checks.
        String cls = menu.getClass().getName();
        // An exact string comparison, so the class needs no import. A subclass with a different
        // name does not match here and is handled by the prefix check below.
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING; // crafter, matched by name
        }
        // Unknown vanilla container — fall back to the generic container status rather than
        // flattening it with mod menus (which get Busy). Modded menu classes aren't under
        // net.minecraft., so they fall through to Busy.
        if (cls.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Any menu class outside the net.minecraft. package ends here.
        return Activity.BUSY;
    }
}
