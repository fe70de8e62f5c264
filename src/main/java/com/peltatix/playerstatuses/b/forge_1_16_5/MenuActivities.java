/*
 * Maps whatever menu a player has open to a status Activity by testing its runtime type against an
 * ordered chain of instanceof checks. The first matching branch decides the result. The player's
 * own inventory only counts when the caller asks for it. Menu classes that cannot be referenced
 * directly are matched by class name. Any other class under net.minecraft. becomes a generic
 * container, and everything else becomes busy.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5;

import com.peltatix.playerstatuses.Activity;

import net.minecraft.inventory.container.AbstractFurnaceContainer;
import net.minecraft.inventory.container.BeaconContainer;
import net.minecraft.inventory.container.BrewingStandContainer;
import net.minecraft.inventory.container.CartographyContainer;
import net.minecraft.inventory.container.ChestContainer;
import net.minecraft.inventory.container.Container;
import net.minecraft.inventory.container.DispenserContainer;
import net.minecraft.inventory.container.EnchantmentContainer;
import net.minecraft.inventory.container.GrindstoneContainer;
import net.minecraft.inventory.container.HopperContainer;
import net.minecraft.inventory.container.HorseInventoryContainer;
import net.minecraft.inventory.container.LecternContainer;
import net.minecraft.inventory.container.LoomContainer;
import net.minecraft.inventory.container.MerchantContainer;
import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.inventory.container.RepairContainer;
import net.minecraft.inventory.container.ShulkerBoxContainer;
import net.minecraft.inventory.container.SmithingTableContainer;
import net.minecraft.inventory.container.StonecutterContainer;
import net.minecraft.inventory.container.WorkbenchContainer;

public final class MenuActivities {
    private MenuActivities() {}

    /**
     * A null menu yields NONE, so callers can pass the current menu without checking whether one
     * is open.
     */
    public static Activity of(Container menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        if (menu instanceof PlayerContainer) {
            // With includePlayerInventory false, the player's own inventory reports NONE, exactly
            // as if no menu were open.
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof WorkbenchContainer || menu instanceof StonecutterContainer || menu instanceof LoomContainer
                || menu instanceof CartographyContainer || menu instanceof SmithingTableContainer) {
            return Activity.CRAFTING;
        }
        if (menu instanceof ChestContainer || menu instanceof ShulkerBoxContainer || menu instanceof HopperContainer
                || menu instanceof DispenserContainer || menu instanceof HorseInventoryContainer) {
            return Activity.CONTAINER;
        }
        // Brewing stands share the FURNACE activity with every furnace variant.
        if (menu instanceof AbstractFurnaceContainer || menu instanceof BrewingStandContainer) {
            return Activity.FURNACE;
        }
        if (menu instanceof EnchantmentContainer || menu instanceof BeaconContainer) {
            return Activity.ENCHANTING;
        }
        if (menu instanceof RepairContainer || menu instanceof GrindstoneContainer) {
            return Activity.ANVIL;
        }
        if (menu instanceof MerchantContainer) {
            return Activity.TRADING;
        }
        if (menu instanceof LecternContainer) {
            return Activity.BOOK;
        }
        // Menus not present in this game version are matched by class name.
        String menuType = menu.getClass().getName();
        // This is an exact full-name comparison, so a subclass or differently named class falls
        // through to the prefix test below.
        if (menuType.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // For example, a menu class from a mod package returns BUSY, while an unlisted class under
        // net.minecraft. returns CONTAINER.
        return menuType.startsWith("net.minecraft.") ? Activity.CONTAINER : Activity.BUSY;
    }
}
