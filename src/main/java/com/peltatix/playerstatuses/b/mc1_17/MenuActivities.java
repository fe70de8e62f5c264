/*
 * Classifies the currently open menu into one Activity value for status display. The single static
 * method tests the menu against fixed groups of menu types and returns the first group's activity.
 * Menus that match no group fall back to a comparison on their runtime class name. The class holds
 * no state and cannot be instantiated.
 */
package com.peltatix.playerstatuses.b.mc1_17;

import com.peltatix.playerstatuses.Activity;

import net.minecraft.class_1703;
import net.minecraft.class_1704;
import net.minecraft.class_1706;
import net.minecraft.class_1707;
import net.minecraft.class_1708;
import net.minecraft.class_1714;
import net.minecraft.class_1716;
import net.minecraft.class_1718;
import net.minecraft.class_1720;
import net.minecraft.class_1722;
import net.minecraft.class_1723;
import net.minecraft.class_1724;
import net.minecraft.class_1726;
import net.minecraft.class_1728;
import net.minecraft.class_1733;
import net.minecraft.class_3803;
import net.minecraft.class_3910;
import net.minecraft.class_3916;
import net.minecraft.class_3971;
import net.minecraft.class_4862;

/**
 * Maps the open container menu to an {@link Activity}. Known menus are
 * class-checked directly; anything else falls back to a class-name check.
 */
public final class MenuActivities {
    private MenuActivities() {
    }

    /**
     * @param includePlayerInventory whether merely showing the player inventory
     *        counts as an activity
     */
    public static Activity of(class_1703 menu, boolean includePlayerInventory) {
        // With no menu there is nothing to report, so NONE is returned before any type test.
        if (menu == null) {
            return Activity.NONE;
        }
        // This is the only type whose result depends on the flag: true yields INVENTORY and false
        // yields NONE, so leaving the flag off never reports this menu.
        if (menu instanceof class_1723) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // Checks run top to bottom and the first match wins. A menu type that extends a type in a
        // later group is therefore classified by the earlier group.
        if (menu instanceof class_1714 || menu instanceof class_3971
                || menu instanceof class_1726 || menu instanceof class_3910
                || menu instanceof class_4862) {
            return Activity.CRAFTING;
        }
        if (menu instanceof class_1707 || menu instanceof class_1733 || menu instanceof class_1722
                || menu instanceof class_1716 || menu instanceof class_1724) {
            return Activity.CONTAINER;
        }
        if (menu instanceof class_1720 || menu instanceof class_1708) {
            return Activity.FURNACE;
        }
        if (menu instanceof class_1718 || menu instanceof class_1704) {
            return Activity.ENCHANTING;
        }
        if (menu instanceof class_1706 || menu instanceof class_3803) {
            return Activity.ANVIL;
        }
        if (menu instanceof class_1728) {
            return Activity.TRADING;
        }
        if (menu instanceof class_3916) {
            return Activity.BOOK;
        }
        // menus without a dedicated instanceof check fall back to the class name
        String name = menu.getClass().getName();
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other class in the net.minecraft. package counts as a generic CONTAINER, and a class
        // outside that package reports BUSY.
        return name.startsWith("net.minecraft.") ? Activity.CONTAINER : Activity.BUSY;
    }
}
