/*
 * Maps an open container menu to an Activity by testing its runtime type against groups of vanilla
 * menu classes in a fixed order, where the first matching group wins. A null menu gives NONE. The
 * player's own inventory gives INVENTORY or NONE, chosen by the caller's flag. Menus that match no
 * type test fall back on their class name. Any other class under the net.minecraft. package counts
 * as CONTAINER, and every remaining class gives BUSY.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1;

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
        // Both branches return here, so InventoryMenu never reaches the name fallback below. That
        // fallback would otherwise count it as CONTAINER, because it lives in net.minecraft.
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
        // The AbstractFurnaceMenu test also covers its subclasses, so the furnace, smoker and
        // blast furnace menus all yield FURNACE.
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

        // This is reached only when no type test matched. getName returns the fully qualified
        // binary name, so the comparison below is an exact string match, and subclasses of
        // CrafterMenu do not match it. The CrafterMenu check must stay before the prefix test, or
        // a crafter would come back as CONTAINER.
        String name = menu.getClass().getName();
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        if (name.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // A menu ends here only when its class lies outside net.minecraft. packages.
        return Activity.BUSY;
    }
}
