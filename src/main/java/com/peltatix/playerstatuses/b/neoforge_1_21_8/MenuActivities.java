/*
 * Classifies the container menu a player has open into one coarse Activity, using a chain of
 * instanceof checks where the first match wins. Menus that match no type fall back on their
 * runtime class name: one named crafter class counts as crafting, any other class under the
 * net.minecraft. package counts as a generic container, and everything else counts as BUSY. A null
 * menu yields NONE, and so does the player's own inventory unless the caller sets
 * includePlayerInventory.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_8;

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
 * Maps an open container menu to an {@link Activity}.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * The method keeps no state and has no side effects, so it can be called whenever a status is
     * recomputed. For example, a BrewingStandMenu fails the first three checks and returns FURNACE
     * at the fourth.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        if (menu instanceof InventoryMenu) {
            // The player's own inventory only counts when requested by the caller.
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
        // Subclasses of AbstractFurnaceMenu match here as well, so every furnace-style menu maps
        // to FURNACE.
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

        // Anything else falls back on the menu's class name.
        final String className = menu.getClass().getName();
        // This case is matched by exact class name rather than instanceof, so no import of that
        // class is needed. It runs before the broader prefix test, which would otherwise report it
        // as CONTAINER.
        if (className.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        if (className.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // A menu whose class lies outside net.minecraft., such as one added by another mod, ends
        // here.
        return Activity.BUSY;
    }
}
