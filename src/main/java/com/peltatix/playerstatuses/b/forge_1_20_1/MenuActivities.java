/*
 * Classifies an open container menu into an Activity by testing its runtime type against groups of
 * menu classes in a fixed order, where the first matching group wins. Menus that match no group
 * fall back to two name checks on the class name, so every non-null menu yields some activity.
 * Only a null menu, or the player inventory when it is excluded, yields NONE. The class holds no
 * state, so calls need no particular order.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1;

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
 * Maps menu classes (open container screens — crafting bench, furnace, chest, …)
 * to an {@link Activity}; unknown vanilla menus count as containers and any other
 * unknown menu is simply "busy".
 */
public final class MenuActivities {

    /**
     * Static-only holder, so the constructor is private and never called.
     */
    private MenuActivities() {}

    /**
     * @param includePlayerInventory whether the default player {@code InventoryMenu}
     *        counts as an activity
     * @return the activity to display, or {@link Activity#NONE} if not busy
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        // A null menu means no menu is open, so there is nothing to show.
        if (menu == null) return Activity.NONE;

        // Tested before the other groups, and it is the only case that consults
        // includePlayerInventory; for example, passing false turns an open player inventory into
        // NONE rather than INVENTORY.
        if (menu instanceof InventoryMenu) {
            // Just the player's own inventory — optional.
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // instanceof also matches subclasses, so a subclass of any listed menu takes that group's
        // activity, and it takes the first group in this order whose class it extends.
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
        // AbstractFurnaceMenu catches every furnace-style subclass in one test, and brewing stands
        // are deliberately grouped under FURNACE too.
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

        // The crafter menu is matched by class name since it is not referenced directly.
        String menuType = menu.getClass().getName();
        // An exact string match, so a subclass of that class with a different name skips this
        // branch and falls through to the prefix test below; for example "com.example.FooMenu"
        // ends as BUSY, while an unlisted "net.minecraft." menu ends as CONTAINER.
        if (menuType.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Other vanilla menus count as containers; everything else is generic "busy".
        return menuType.startsWith("net.minecraft.")
            ? Activity.CONTAINER
            : Activity.BUSY;
    }
}
