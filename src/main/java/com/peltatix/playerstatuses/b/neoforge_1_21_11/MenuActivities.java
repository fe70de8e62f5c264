/*
 * Turns the client player's currently open container menu into an Activity for status display. It
 * runs an ordered chain of type checks where the first match wins, then falls back to checking the
 * menu's class name. A null menu means no activity. The bare player inventory yields INVENTORY or
 * NONE depending on the caller's flag.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_11;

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
 * Maps the player's open container menu to an {@link Activity}. Crafting, stonecutter, loom,
 * cartography and smithing menus map to {@link Activity#CRAFTING}; anvil and grindstone to
 * {@link Activity#ANVIL}. Any other {@code net.minecraft} menu maps to the generic
 * {@link Activity#CONTAINER}, and a menu outside {@code net.minecraft} falls back to
 * {@link Activity#BUSY}.
 */
public final class MenuActivities {
    private MenuActivities() {}

    /**
     * Order matters because only the first matching test returns: a modded subclass of ChestMenu
     * is caught by the instanceof test and yields CONTAINER, and never reaches the class-name
     * checks or the BUSY fallback.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // The bare player menu only counts when the player inventory is included.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof CraftingMenu
                || menu instanceof StonecutterMenu
                || menu instanceof LoomMenu
                || menu instanceof CartographyTableMenu
                || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu || menu instanceof HopperMenu || menu instanceof DispenserMenu || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // Any subclass of AbstractFurnaceMenu matches here, not just one concrete furnace class.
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
        // CrafterMenu is matched by class name rather than by type.
        if (menu.getClass().getName().equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other vanilla (net.minecraft.*) menu == a generic container, so a new vanilla menu using
        // defaults shows as CONTAINER rather than BUSY.
        if (menu.getClass().getName().startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Unknown or modded menu.
        return Activity.BUSY;
    }
}
