/*
 * Classifies an open menu into an Activity by testing its runtime type against fixed groups of
 * menu classes in a fixed order. The first check that matches wins, so a menu class that is an
 * instance of several listed types gets the activity of the earliest group. Menus that match no
 * group are sorted by their fully qualified class name.
 */
package com.peltatix.playerstatuses.b.mc1_21_8;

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

/** Maps an open {@link class_1703} to an {@link Activity}. */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * @param menu the player's open screen handler (null gives {@link Activity#NONE})
     * @param includePlayerInventory whether the player's own inventory counts as an activity
     */
    public static Activity of(class_1703 menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // The player's own inventory is decided here and nowhere else. With includePlayerInventory
        // false it gives NONE, the same result as having no menu open.
        if (menu instanceof class_1723) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        if (menu instanceof class_1714
            || menu instanceof class_3971
            || menu instanceof class_1726
            || menu instanceof class_3910
            || menu instanceof class_4862) {
            return Activity.CRAFTING;
        }
        if (menu instanceof class_1707
            || menu instanceof class_1733
            || menu instanceof class_1722
            || menu instanceof class_1716
            || menu instanceof class_1724) {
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
        // This is reached only when no instanceof check matched. For example, a class named
        // net.minecraft.world.inventory.CrafterMenu gives CRAFTING. Any other name starting with
        // net.minecraft. gives CONTAINER, and every other name gives BUSY.
        String cls = menu.getClass().getName();
        // The exact-name test must come before the prefix test below, or this menu would be
        // reported as CONTAINER.
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other vanilla menu counts as a container.
        if (cls.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }

        // A menu from another mod.
        return Activity.BUSY;
    }
}
