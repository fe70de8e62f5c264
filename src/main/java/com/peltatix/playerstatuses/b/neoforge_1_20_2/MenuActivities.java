/*
 * Maps whatever menu a player has open to one Activity value through an ordered chain of type
 * checks, holding no state. The first matching branch wins. The class-name tests run only after
 * every imported menu type has been ruled out.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2;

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
 * Classifies an open container menu into an {@link Activity}. Known vanilla menus are matched by type;
 * the crafter menu is matched by class name, other vanilla menus count as containers and anything else
 * as busy.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * A null menu yields NONE. With showInventory false, the player's own inventory also yields
     * NONE, so callers cannot tell it apart from having no menu.
     */
    public static Activity of(AbstractContainerMenu menu, boolean showInventory) {
        if (menu == null) return Activity.NONE;
        if (menu instanceof InventoryMenu) return showInventory ? Activity.INVENTORY : Activity.NONE;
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
        // instanceof also matches subclasses, so any menu extending AbstractFurnaceMenu lands
        // here.
        if (menu instanceof AbstractFurnaceMenu || menu instanceof BrewingStandMenu) return Activity.FURNACE;
        if (menu instanceof EnchantmentMenu || menu instanceof BeaconMenu) return Activity.ENCHANTING;
        if (menu instanceof AnvilMenu || menu instanceof GrindstoneMenu) return Activity.ANVIL;
        if (menu instanceof MerchantMenu) return Activity.TRADING;
        if (menu instanceof LecternMenu) return Activity.BOOK;

        // Comparing the runtime class name as a string lets a menu type that is not imported here
        // still be recognised.
        String name = menu.getClass().getName();
        // Checked before the broader prefix test, which would otherwise report it as CONTAINER.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        // Example: an unmatched class named net.minecraft.world.inventory.X returns CONTAINER,
        // while a class from any other package returns BUSY.
        if (name.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
