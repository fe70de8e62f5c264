/*
 * Turns whatever container menu a player has open into a single Activity by testing its runtime
 * type against groups of vanilla menu classes, and the first group that matches wins. A null menu
 * yields NONE, and the player's own inventory depends on the caller's flag. Menus that none of the
 * instanceof tests catch fall back to a class-name check: vanilla classes read as CONTAINER, and
 * anything else reads as BUSY.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8;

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

/** Maps an open {@link AbstractContainerMenu} to the {@link Activity} it implies. */
public final class MenuActivities {
    private MenuActivities() {}

    /** Classify a menu. {@code includePlayerInventory} decides whether the vanilla inventory counts. */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        // A null menu means nothing is open, so the caller gets NONE instead of an exception.
        if (menu == null) {
            return Activity.NONE;
        }

        // The vanilla inventory stays NONE unless opted in.
        if (menu instanceof InventoryMenu) {
            // Tested before the groups below, so the inventory menu never falls through to the
            // class-name fallback and becomes CONTAINER.
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }

        // Crafting-type workstations.
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu
                || menu instanceof LoomMenu || menu instanceof CartographyTableMenu
                || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }

        // Item storage.
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu || menu instanceof DispenserMenu
                || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }

        // Any subclass of AbstractFurnaceMenu matches here, and the brewing stand is grouped under
        // the same FURNACE activity.
        if (menu instanceof AbstractFurnaceMenu || menu instanceof BrewingStandMenu) {
            return Activity.FURNACE;
        }
        // The beacon is counted as ENCHANTING alongside the enchanting table.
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

        // The crafter is matched by class name.
        String menuClass = menu.getClass().getName();
        // This is an exact string match, so only that one class matches; a subclass of it would
        // skip this test and reach the prefix test below.
        if (menuClass.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Only menus that every earlier test missed reach this point. For example, a menu class
        // under net.minecraft.world.inventory that is not listed above gives CONTAINER, while a
        // menu class from any other package gives BUSY.
        if (menuClass.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Any other open menu.
        return Activity.BUSY;
    }
}
