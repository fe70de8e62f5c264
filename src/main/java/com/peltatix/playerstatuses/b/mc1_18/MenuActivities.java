/*
 * Classifies an open menu into an Activity by testing it against fixed groups of menu classes in
 * order and returning the first match. Menus that no group covers fall back to a check on the
 * runtime class name. As a result, unlisted game menus still count as containers, and any other
 * menu counts as busy.
 */
package com.peltatix.playerstatuses.b.mc1_18;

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

/** Maps vanilla menu types to activities for Minecraft 1.18. */
public final class MenuActivities {

    private MenuActivities() {
    }

    public static Activity of(final class_1703 menu, final boolean inventoryScreen) {
        // A null menu yields NONE, so callers can pass whatever menu is current without checking
        // it first.
        if (menu == null) {
            return Activity.NONE;
        }
        if (menu instanceof class_1723) {
            // The player's own inventory menu only counts as an activity when asked for.
            return inventoryScreen ? Activity.INVENTORY : Activity.NONE;
        }
        // Checks run top to bottom and the first match wins, so a menu that is an instance of
        // classes from two groups takes the earlier group's activity.
        if (menu instanceof class_1714 || menu instanceof class_3971 || menu instanceof class_1726
                || menu instanceof class_3910 || menu instanceof class_4862) {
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

        // The fallback compares the runtime class name as a string, so it can match a class that
        // is not referenced above. A menu whose class name is exactly the CrafterMenu name gives
        // CRAFTING.
        final String name = menu.getClass().getName();
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // The prefix test runs after the exact-name test, so the crafter name wins. A name like
        // net.minecraft.Foo gives CONTAINER, and any name outside that prefix falls through to
        // BUSY.
        if (name.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        // Menus from other mods.
        return Activity.BUSY;
    }
}
