/*
 * Classifies an open menu into an Activity by testing its runtime type against fixed groups of
 * menu classes, returning the first group that matches. Only one menu class depends on the
 * includePlayerInventory flag. Menus that match no known type fall back to a check on the class
 * name string, so any unmatched menu still gets a result instead of null.
 */
package com.peltatix.playerstatuses.b.mc1_21_1;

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
 * Maps an open {@link class_1703} to an {@link Activity}. When
 * {@code includePlayerInventory} is false, {@link class_1723} yields {@link Activity#NONE}.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * A null menu and a class_1723 menu with the flag off both give NONE, so callers can't tell
     * those two cases apart from the result alone.
     */
    public static Activity of(class_1703 menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // Tested before the grouped checks, so a class_1723 menu never reaches them even if it
        // also extends one of the later types.
        if (menu instanceof class_1723) {
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
        // The checks are instanceof tests, so subclasses of these types match too, and the order
        // of the blocks decides the result for a class that extends types from two groups.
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
        // Only reached when no instanceof test matched; the decision then rests on the fully
        // qualified runtime class name.
        String n = menu.getClass().getName();
        // An exact name match is needed here; a subclass with a different name falls through to
        // the prefix test below.
        if (n.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other class under this package prefix counts as CONTAINER, so a menu in another
        // package, such as org.example.Foo, ends as BUSY.
        if (n.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        return Activity.BUSY;
    }
}
