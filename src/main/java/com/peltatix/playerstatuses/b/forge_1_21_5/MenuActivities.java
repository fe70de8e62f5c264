/*
 * Classifies an open container menu into an Activity by testing its runtime type against vanilla
 * menu classes in a fixed order and returning the first match. A null menu, and the player's own
 * inventory unless it is requested, give NONE. A menu that matches none of the listed types is
 * then judged by class name: any other class in the net.minecraft namespace counts as CONTAINER,
 * and menus from elsewhere count as BUSY. The class holds no state, and its only entry point is
 * the static of method.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5;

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
 * Maps an open {@link AbstractContainerMenu} to the activity a player is performing,
 * based on the menu type alone.
 */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * Because instanceof also matches subclasses, a menu that extends a listed vanilla class takes
     * that class's activity rather than BUSY. For example, a subclass of ChestMenu gives
     * CONTAINER. An InventoryMenu gives INVENTORY when includePlayerInventory is true and NONE
     * when it is false.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // The player's own inventory counts only when requested.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // Work stations:
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu
                || menu instanceof LoomMenu || menu instanceof CartographyTableMenu
                || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        // Storage:
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu || menu instanceof DispenserMenu
                || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // Furnaces and brewing stands:
        if (menu instanceof AbstractFurnaceMenu || menu instanceof BrewingStandMenu) {
            return Activity.FURNACE;
        }

        // Enchanting:
        if (menu instanceof EnchantmentMenu || menu instanceof BeaconMenu) {
            return Activity.ENCHANTING;
        }
        if (menu instanceof AnvilMenu || menu instanceof GrindstoneMenu) {
            return Activity.ANVIL;
        }
        // Npc trading:
        if (menu instanceof MerchantMenu) {
            return Activity.TRADING;
        }
        // Reading a lectern book.
        if (menu instanceof LecternMenu) {
            return Activity.BOOK;
        }
        // The crafter is matched by class name; any other vanilla menu counts as a container.
        String menuName = menu.getClass().getName();
        if (menuName.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        if (menuName.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Menus from outside vanilla.
        return Activity.BUSY;
    }
}
