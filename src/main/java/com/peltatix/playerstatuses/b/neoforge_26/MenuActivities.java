/*
 * Classifies the menu a player has open into an Activity by testing it against vanilla menu types
 * in a fixed order and returning the first match. The player inventory is tested before everything
 * else so that its result depends only on the caller's flag. The last step reads the runtime class
 * name, so the crafter menu and unlisted menus still get a category. The class holds no state, and
 * of is its single entry point.
 */
package com.peltatix.playerstatuses.b.neoforge_26;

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
 * <p>
 * Categories are resolved by the menu class. An unknown vanilla menu reads as
 * {@link Activity#CONTAINER}, and anything from a non-vanilla package that isn't
 * recognised reads as {@link Activity#BUSY}.
 * <p>
 * The plain inventory is controlled by the caller: it counts as
 * {@link Activity#INVENTORY} only when requested, otherwise it stays
 * {@link Activity#NONE}.
 */
public final class MenuActivities {

    /**
     * Static-only holder; the private constructor keeps it from being instantiated.
     */
    private MenuActivities() {
    }

    /**
     * @param includePlayerInventory whether the plain player inventory is reported as
     *                               {@link Activity#INVENTORY}
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        // Null input yields NONE instead of throwing, so callers may pass a menu without checking
        // it first.
        if (menu == null) {
            return Activity.NONE;
        }
        // Tested first, so with the flag false the plain inventory reports NONE, exactly as if no
        // menu were given.
        if (menu instanceof InventoryMenu) {
            // The plain inventory is only reported when the caller asks for it.
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // Crafting-like workstations: crafting table, stonecutter, loom, cartography table, smithing table.
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu || menu instanceof LoomMenu
            || menu instanceof CartographyTableMenu || menu instanceof SmithingMenu) {
            // These instanceof tests also match subclasses of each listed menu, and the first
            // group that matches decides the result.
            return Activity.CRAFTING;
        }
        // Generic item containers.
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu || menu instanceof HopperMenu
            || menu instanceof DispenserMenu || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // AbstractFurnaceMenu is a shared base class, so this test covers every menu derived from
        // it rather than one specific furnace.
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
        // The crafter menu is matched by class name rather than by type.
        String name = menu.getClass().getName();
        // This is an exact string match, so a subclass of the crafter menu fails it and falls
        // through to the package-prefix check below.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // A vanilla menu we don't classify specifically is still a container;
        // a non-vanilla one we don't recognise is "busy".
        return name.startsWith("net.minecraft.") ? Activity.CONTAINER : Activity.BUSY;
    }
}
