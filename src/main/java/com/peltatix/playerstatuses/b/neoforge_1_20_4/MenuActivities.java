/*
 * Sorts an open container menu into an Activity by testing its runtime type against vanilla menu
 * classes in a fixed order and returning the first group that matches. A null menu gives NONE. The
 * player's own inventory gives INVENTORY or NONE depending on the caller's flag. If no type test
 * matches, the fully qualified class name decides the result instead.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4;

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
 * Maps an open container menu to the closest {@link Activity}. Definitive for the vanilla menu types, with
 * a class-name heuristic for unknown/modded menus.
 */
public final class MenuActivities {
    private MenuActivities() {
    }

    /** @param includePlayerInventory whether opening your own inventory should show as being in the inventory */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // These are instanceof tests, so a subclass of any listed menu, including one from another
        // mod, lands in that menu's group and never reaches the name checks below.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu || menu instanceof LoomMenu
                || menu instanceof CartographyTableMenu || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu || menu instanceof HopperMenu
                || menu instanceof DispenserMenu || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // AbstractFurnaceMenu is abstract, so this one test covers every furnace-style subclass
        // that extends it.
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
        // getName returns the fully qualified binary name, so both the exact comparison and the
        // prefix test below work on the package path as well as the simple name.
        String cls = menu.getClass().getName();
        // The crafter menu is matched by exact name with no class reference. A subclass has a
        // different name and skips this line: under a net.minecraft package it becomes CONTAINER,
        // and anywhere else it becomes BUSY.
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other vanilla menu counts as a container; menus from other mods count as busy.
        return cls.startsWith("net.minecraft.") ? Activity.CONTAINER : Activity.BUSY;
    }
}
