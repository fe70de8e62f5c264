/*
 * Classifies an open container menu into an Activity by checking its runtime type against groups
 * of vanilla menu classes, and the first match wins. A null menu yields NONE, and the player's own
 * inventory yields INVENTORY or NONE depending on the flag. A menu not matched by type falls back
 * to a check on its class name: one name maps to CRAFTING, any other class under net.minecraft.
 * becomes CONTAINER, and everything else, such as a menu from another mod, becomes BUSY.
 */
package com.peltatix.playerstatuses.b.mc26;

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
 * Maps the {@link AbstractContainerMenu} a player has open to a {@link Activity},
 * driven by the menu instance. Slot contents are never read.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) return Activity.NONE;

        // The player's own inventory counts only when allowed.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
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
        // AbstractFurnaceMenu is the shared base type, so furnace, blast furnace and smoker menus
        // all match this one check.
        if (menu instanceof AbstractFurnaceMenu || menu instanceof BrewingStandMenu) {
            return Activity.FURNACE;
        }
        if (menu instanceof EnchantmentMenu || menu instanceof BeaconMenu) {
            return Activity.ENCHANTING;
        }
        if (menu instanceof AnvilMenu || menu instanceof GrindstoneMenu) {
            return Activity.ANVIL;
        }
        if (menu instanceof MerchantMenu) return Activity.TRADING;
        if (menu instanceof LecternMenu) return Activity.BOOK;

        // Matching by name needs no import of that class, and a missing class simply never
        // matches.
        String cls = menu.getClass().getName();
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        // For example, a vanilla menu type not listed above returns CONTAINER, while a menu class
        // from another package reaches BUSY.
        if (cls.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
