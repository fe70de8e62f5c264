/*
 * Classifies an open container menu into an Activity by testing its runtime type against vanilla
 * menu classes in a fixed order, where the first match wins. A menu that no type test matches
 * falls back to its class name: one exact name counts as crafting, any other name in the
 * net.minecraft package counts as a generic container, and everything else counts as BUSY. The
 * class holds no state, and of is its only entry point.
 */
package com.peltatix.playerstatuses.b.forge_1_21_11;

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
 * Maps the open container to an {@link Activity}: crafting-style menus report {@link Activity#CRAFTING}, storage menus
 * report {@link Activity#CONTAINER}, the anvil and grindstone report {@link Activity#ANVIL}, and trading/lectern menus
 * report {@link Activity#TRADING}/{@link Activity#BOOK}.
 */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * @param includePlayerInventory whether the generic player inventory should also report an activity; when
     *                               {@code false} it reports {@link Activity#NONE}.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        // A null menu yields NONE instead of reaching the instanceof chain.
        if (menu == null) {
            return Activity.NONE;
        }
        // The plain player inventory is tested first because the flag must decide its result, so
        // of(inventoryMenu, false) returns NONE while of(inventoryMenu, true) returns INVENTORY.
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
        // Testing against AbstractFurnaceMenu matches every subclass of it, and the brewing stand
        // falls in the same FURNACE group.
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
        // The Crafter's menu is matched by class name rather than by type.
        String name = menu.getClass().getName();
        // Only the exact fully qualified name matches here. A class with any other name that still
        // starts with net.minecraft. falls through to the CONTAINER branch below.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // This prefix test must come after the exact-name test, because the crafter's name also
        // starts with net.minecraft. and would otherwise return CONTAINER.
        if (name.startsWith("net.minecraft.")) {
            // Any other vanilla container is treated generically.
            return Activity.CONTAINER;
        }
        // A modded container keeps the indicator visible.
        return Activity.BUSY;
    }
}
