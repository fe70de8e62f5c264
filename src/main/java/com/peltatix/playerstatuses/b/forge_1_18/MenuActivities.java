/*
 * Maps an open container menu to the Activity it represents by testing its type against fixed
 * groups in order. Null gives NONE, and the player's own inventory counts only when the caller
 * asks for it. Any menu matching no group is classified by its runtime class name.
 */
package com.peltatix.playerstatuses.b.forge_1_18;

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

public final class MenuActivities {

    private MenuActivities() {
    }

    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // The player's own InventoryMenu is reported as NONE unless includePlayerInventory is
        // true, so merely having the inventory menu need not show as an activity.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu
                || menu instanceof LoomMenu || menu instanceof CartographyTableMenu
                || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        // Horse inventories are grouped with plain storage blocks, so they are all reported as
        // CONTAINER.
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu || menu instanceof DispenserMenu
                || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // AbstractFurnaceMenu covers every furnace-type subclass. Brewing stands are also reported
        // as FURNACE.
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
        // Menus not present in this game version are matched by class name
        String className = menu.getClass().getName();
        // The check is an exact match on the full class name, so a subclass of this menu is not
        // caught here and falls through to the prefix test below.
        if (className.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Unrecognised menus whose class lies under net.minecraft. default to CONTAINER. A menu
        // class from any other package yields BUSY.
        return className.startsWith("net.minecraft.") ? Activity.CONTAINER : Activity.BUSY;
    }
}
