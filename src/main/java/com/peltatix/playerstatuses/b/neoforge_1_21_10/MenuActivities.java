/*
 * Turns an open container menu into an Activity through a fixed chain of instanceof checks, where
 * the first match wins. Menus that no check matches are sorted by their runtime class name
 * instead. The method is static and keeps no state, so it can be called on every tick or render
 * without any setup.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10;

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
 * Guesses a player's in-use activity from the open container menu class.
 */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * Maps an open container menu to an {@link Activity}.
     *
     * @param menu container menu, or {@code null}
     * @param trackInventory whether the player's own inventory menu should map to
     *     {@link Activity#INVENTORY}
     * @return activity, or {@link Activity#NONE}
     */
    public static Activity of(AbstractContainerMenu menu, boolean trackInventory) {
        // A null menu means nothing is open, and it maps to NONE just like an untracked inventory.
        if (menu == null) {
            return Activity.NONE;
        }
        // The trackInventory flag only affects this case, so a false value turns the player's own
        // inventory into NONE while every other menu is still classified.
        if (menu instanceof InventoryMenu) {
            return trackInventory ? Activity.INVENTORY : Activity.NONE;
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
        // This fallback is reached only when no instanceof check matched, and getClass() gives the
        // runtime class, not the declared type.
        String typeName = menu.getClass().getName();
        // CrafterMenu is matched by its fully qualified name, so this class needs no import of it.
        if (typeName.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other class in the net.minecraft. package counts as a container, for example a
        // vanilla menu not listed above.
        if (typeName.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Anything else, such as a menu class outside the net.minecraft. package, is reported as
        // BUSY rather than NONE.
        return Activity.BUSY;
    }
}
