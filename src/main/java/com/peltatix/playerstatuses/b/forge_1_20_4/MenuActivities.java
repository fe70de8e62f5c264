/*
 * Sorts whichever container menu is open into one coarse Activity using a chain of instanceof
 * checks, and the first branch that matches wins. Menus that match no check are sorted by their
 * runtime class name instead.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4;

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

/** Maps the open {@link AbstractContainerMenu} to an {@link Activity}. */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * A null menu gives NONE, so callers can pass the open menu without checking it first.
     */
    public static Activity of(AbstractContainerMenu menu, boolean includePlayerInventory) {
        if (menu == null) return Activity.NONE;
        // The player's own inventory counts as an activity only when includePlayerInventory is
        // true. Otherwise it reads the same as having no menu open.
        if (menu instanceof InventoryMenu) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof CraftingMenu || menu instanceof StonecutterMenu || menu instanceof LoomMenu
                || menu instanceof CartographyTableMenu || menu instanceof SmithingMenu) {
            return Activity.CRAFTING;
        }
        if (menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu || menu instanceof HopperMenu
                || menu instanceof DispenserMenu || menu instanceof HorseInventoryMenu) {
            return Activity.CONTAINER;
        }
        // Callers see the group, not the menu type: brewing stands share FURNACE, beacons share
        // ENCHANTING and grindstones share ANVIL.
        if (menu instanceof AbstractFurnaceMenu || menu instanceof BrewingStandMenu) return Activity.FURNACE;
        if (menu instanceof EnchantmentMenu || menu instanceof BeaconMenu) return Activity.ENCHANTING;
        if (menu instanceof AnvilMenu || menu instanceof GrindstoneMenu) return Activity.ANVIL;
        if (menu instanceof MerchantMenu) return Activity.TRADING;
        if (menu instanceof LecternMenu) return Activity.BOOK;
        // Modded/unknown containers: infer from class name if possible.
        String name = menu.getClass().getName();
        // This is matched by its exact class name rather than by instanceof, so no reference to
        // that class is needed here.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        // Any other menu in the net.minecraft package counts as a generic CONTAINER. Only menus
        // from outside that package fall through to BUSY.
        if (name.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
