/*
 * Turns the menu a player has open into one Activity value, so a status can show what the player
 * is doing. It tests the menu against known vanilla menu classes in a fixed order, then falls back
 * on the runtime class name, and keeps no state. Callers pass the menu and a flag that decides
 * whether the player's own inventory screen counts as an activity.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6;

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

/** Maps the container a player has open to the activity it stands for. */
public final class MenuActivities {
    private MenuActivities() {}

    /**
     * Maps an open container to an activity.
     *
     * @param mappedPlayerInventory whether the plain player inventory counts as an
     *        activity; when false it maps to {@link Activity#NONE}.
     */
    public static Activity of(AbstractContainerMenu menu, boolean mappedPlayerInventory) {
        // A null menu, meaning nothing is open, maps to NONE before any type test runs.
        if (menu == null) return Activity.NONE;
        // The player inventory is tested first so the flag alone decides its result: with the flag
        // false, an open inventory reads the same as no menu at all.
        if (menu instanceof InventoryMenu) {
            return mappedPlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // Tests use instanceof, so subclasses of these menus match too; a menu class extending
        // ChestMenu, for example, is reported as CONTAINER by the next check.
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
        // AbstractFurnaceMenu is the shared base, so every furnace-type menu lands here, and the
        // brewing stand is grouped with them as FURNACE.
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
        // CrafterMenu is matched by class name; other vanilla menus count as containers,
        // menus from mods as busy.
        String name = menu.getClass().getName();
        // The comparison is on the exact name string and needs no class reference, so this code
        // loads whether or not that class exists. A subclass with a different name falls through
        // to the prefix test.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any menu class in the net.minecraft. package that none of the tests above matched
        // becomes CONTAINER; a class in any other package becomes BUSY.
        if (name.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
