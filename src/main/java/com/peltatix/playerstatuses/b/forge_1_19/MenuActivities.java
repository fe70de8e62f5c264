/*
 * Sorts the container menu a player has open into one of the coarse Activity categories. of tests
 * the vanilla menu types from most specific to most generic, so the first instanceof match wins,
 * and falls back to comparing class names for anything unmatched. Whether the player's own
 * inventory counts as activity is left to the caller.
 */
package com.peltatix.playerstatuses.b.forge_1_19;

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
 * Maps the menu a player has open to a coarse {@link Activity}.
 */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * Classifies a player's open container menu. With {@code includePlayerInventory}
     * {@code false}, an open player inventory is not reported as activity.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        // A null menu means nothing is open and yields NONE.
        if (menu == null) return Activity.NONE;
        // Tested first, so the caller's flag alone decides how the player's own inventory is
        // reported.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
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
        // Any subclass of AbstractFurnaceMenu matches here, so every furnace-style menu reports
        // FURNACE.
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
        // CrafterMenu (looked up by name) counts as crafting, any other vanilla
        // menu as a container; menus from mods count as generic busy.
        String name = menu.getClass().getName();
        // Compared by name, not instanceof, so this class compiles and loads without a reference
        // to CrafterMenu.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        // Any other menu class under net.minecraft. reports CONTAINER. A class outside that
        // package, such as one from a mod, reports BUSY.
        if (name.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
