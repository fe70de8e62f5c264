/*
 * Classifies an open container menu as an Activity by testing its runtime type against groups of
 * vanilla menu classes in a fixed order, then falls back to its class name when no group matches.
 * It is stateless and static; the caller decides whether the player's own inventory screen counts
 * as an activity.
 */
package com.peltatix.playerstatuses.b.forge_26;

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
 * Maps the open container menu type to an Activity.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * Checks run top to bottom and the first match wins, so a menu that subclasses a listed type
     * takes that type's Activity; for example, a modded subclass of ChestMenu yields CONTAINER
     * rather than BUSY.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        // A null menu yields NONE rather than throwing.
        if (menu == null) return Activity.NONE;

        // The player's own inventory only counts when the caller asks for it.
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
        // CrafterMenu is matched by its fully qualified class name instead of instanceof, so this
        // code holds no compile-time reference to that type; a subclass of it would not match
        // here.
        String name = menu.getClass().getName();
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // An unrecognized vanilla menu counts as a container; a modded one as busy.
        if (name.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Anything outside the net.minecraft package, such as a menu from another mod, is reported
        // only as BUSY.
        return Activity.BUSY;
    }
}
