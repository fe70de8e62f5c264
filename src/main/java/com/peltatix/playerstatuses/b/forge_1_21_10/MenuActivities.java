/*
 * Classifies the menu a player has open into an Activity by testing its runtime type against
 * vanilla menu classes in a fixed order and returning the first match. Several menus share one
 * activity; for example, every crafting-style station maps to CRAFTING. Menus that none of the
 * type checks recognise fall back to a test on the class name, which separates other vanilla menus
 * from those in other packages.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10;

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
 * Maps an open container menu to the {@link Activity} it represents.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * @param inventoryOpen whether the plain player {@link InventoryMenu} should count as
     *                      {@link Activity#INVENTORY}; otherwise it maps to {@link Activity#NONE}
     */
    public static Activity of(AbstractContainerMenu menu, boolean inventoryOpen) {
        // Without this check a null menu would fail every instanceof test and then throw at
        // getClass() below.
        if (menu == null) return Activity.NONE;
        // Player inventory
        if (menu instanceof InventoryMenu) return inventoryOpen ? Activity.INVENTORY : Activity.NONE;
        // Crafting family
        if (menu instanceof CraftingMenu) return Activity.CRAFTING;
        if (menu instanceof StonecutterMenu) return Activity.CRAFTING;
        if (menu instanceof LoomMenu) return Activity.CRAFTING;
        if (menu instanceof CartographyTableMenu) return Activity.CRAFTING;
        if (menu instanceof SmithingMenu) return Activity.CRAFTING;
        // Containers
        if (menu instanceof ChestMenu) return Activity.CONTAINER;
        if (menu instanceof ShulkerBoxMenu) return Activity.CONTAINER;
        if (menu instanceof HopperMenu) return Activity.CONTAINER;
        if (menu instanceof DispenserMenu) return Activity.CONTAINER;
        if (menu instanceof HorseInventoryMenu) return Activity.CONTAINER;
        // Furnace / brewing
        if (menu instanceof AbstractFurnaceMenu) return Activity.FURNACE;
        if (menu instanceof BrewingStandMenu) return Activity.FURNACE;
        // Enchanting / beacon
        if (menu instanceof EnchantmentMenu) return Activity.ENCHANTING;
        if (menu instanceof BeaconMenu) return Activity.ENCHANTING;
        // Anvil / grindstone
        if (menu instanceof AnvilMenu) return Activity.ANVIL;
        if (menu instanceof GrindstoneMenu) return Activity.ANVIL;
        // Trading
        if (menu instanceof MerchantMenu) return Activity.TRADING;
        // Lectern
        if (menu instanceof LecternMenu) return Activity.BOOK;

        // Fallback by class name: the crafter is crafting, any other vanilla menu is a
        // container, and non-vanilla menus read as busy.
        String cn = menu.getClass().getName();
        // This is an exact class-name match, so a subclass of the crafter menu does not match here
        // and falls to the checks below.
        if (cn.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        // Example: any other menu class under net.minecraft gives CONTAINER, while a class in
        // another package such as com.example.FooMenu gives BUSY.
        if (cn.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
