/*
 * Maps an open menu to an Activity through a fixed chain of instanceof groups, where the first
 * matching group wins. Anything left unmatched is classified by its runtime class name instead.
 * The class only offers the static of method, and the private constructor blocks instantiation.
 */
package com.peltatix.playerstatuses.b.mc1_20_4;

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
 * Classifies an open {@link class_1703} into the {@link Activity} drawn around a player's head.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * @param includePlayerInventory whether the player's own inventory counts as an activity;
     *                               when false it maps to {@link Activity#NONE}.
     */
    public static Activity of(class_1703 menu, boolean includePlayerInventory) {
        // A null menu yields NONE, so callers can pass whatever is open without checking it first.
        if (menu == null) return Activity.NONE;
        // class_1723 is tested first and is the only case the flag governs; with false it returns
        // NONE instead of falling through to the later groups.
        if (menu instanceof class_1723) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // The groups are checked in order, so a menu that is an instance of types in two groups
        // gets the earlier group's activity.
        if (menu instanceof class_1714 || menu instanceof class_3971
                || menu instanceof class_1726 || menu instanceof class_3910
                || menu instanceof class_4862) {
            return Activity.CRAFTING;
        }
        if (menu instanceof class_1707 || menu instanceof class_1733
                || menu instanceof class_1722 || menu instanceof class_1716
                || menu instanceof class_1724) {
            return Activity.CONTAINER;
        }
        if (menu instanceof class_1720 || menu instanceof class_1708) return Activity.FURNACE;
        if (menu instanceof class_1718 || menu instanceof class_1704) return Activity.ENCHANTING;
        if (menu instanceof class_1706 || menu instanceof class_3803) return Activity.ANVIL;
        if (menu instanceof class_1728) return Activity.TRADING;
        if (menu instanceof class_3916) return Activity.BOOK;
        // Fall back to the class name for vanilla menus not matched above.
        String name = menu.getClass().getName();
        // This is an exact string comparison, so it needs no compile-time reference to that class;
        // any other name under the net.minecraft. prefix lands on CONTAINER below.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        if (name.startsWith("net.minecraft.")) return Activity.CONTAINER;
        // Any class outside the net.minecraft. prefix ends here, so an unrecognised menu still
        // yields a visible activity rather than NONE.
        return Activity.BUSY; // modded menu we don't recognise - still show something.
    }
}
