/*
 * Classifies an open container menu into an Activity by testing its runtime type against vanilla
 * menu classes, most of which are grouped into one category each. The checks run in a fixed order
 * and the first match wins. A menu that none of the type checks recognizes falls through to a
 * class-name test: anything in the game's own package counts as a container, and anything else as
 * busy. A null menu yields NONE, and so does the player's own inventory unless
 * includePlayerInventory is set.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6;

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
 * Maps an open {@link AbstractContainerMenu} to the {@link Activity} it
 * corresponds to. Free function of (menu, includePlayerInventory).
 */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * includePlayerInventory matters only for InventoryMenu; every other menu maps the same way
     * whatever its value.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) return Activity.NONE;

        // Kept apart from the container group so the caller decides whether viewing one's own
        // inventory counts as an activity; with the flag false it reads the same as having no menu
        // open.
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
        if (menu instanceof ChestMenu
                || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu
                || menu instanceof DispenserMenu
                || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // Testing against the abstract base covers every furnace-type menu that extends it, so its
        // subclasses need no entries of their own; brewing stands are grouped with them.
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
        // Version-sensitive / extension menus by class name.
        String cls = menu.getClass().getName();
        // Compared by name rather than with instanceof, so the check needs no reference to the
        // class itself. It is an exact match, so a subclass of it falls through to the next test
        // instead.
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other menu from the game's package, such as a vanilla menu with no check above,
        // counts as a container. Menus from other packages, such as ones added by mods, get BUSY.
        if (cls.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        return Activity.BUSY;
    }
}
