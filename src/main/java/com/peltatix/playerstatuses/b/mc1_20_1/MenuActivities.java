/*
 * Maps an open menu to an Activity by testing its runtime type against fixed groups of menu
 * classes in order and returning the first match. A null menu gives NONE. Menus that match none of
 * the type checks are classified by class name instead, so menu classes not listed here still get
 * a result.
 */
package com.peltatix.playerstatuses.b.mc1_20_1;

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

public final class MenuActivities {
    private MenuActivities() {}

    public static Activity of(class_1703 menu, boolean inventory) {
        if (menu == null) return Activity.NONE;
        // The caller's inventory flag decides between INVENTORY and NONE for class_1723, so
        // whether an open player inventory counts as an activity is chosen outside this method.
        if (menu instanceof class_1723) return inventory ? Activity.INVENTORY : Activity.NONE;
        if (menu instanceof class_1714 || menu instanceof class_3971 || menu instanceof class_1726
                || menu instanceof class_3910 || menu instanceof class_4862) {
            return Activity.CRAFTING;
        }
        if (menu instanceof class_1707 || menu instanceof class_1733 || menu instanceof class_1722
                || menu instanceof class_1716 || menu instanceof class_1724) {
            return Activity.CONTAINER;
        }
        if (menu instanceof class_1720 || menu instanceof class_1708) return Activity.FURNACE;
        if (menu instanceof class_1718 || menu instanceof class_1704) return Activity.ENCHANTING;
        if (menu instanceof class_1706 || menu instanceof class_3803) return Activity.ANVIL;
        if (menu instanceof class_1728) return Activity.TRADING;
        if (menu instanceof class_3916) return Activity.BOOK;
        // Name-based fallback for classes missed by every instanceof check: the exact CrafterMenu
        // name gives CRAFTING, any other name under net.minecraft. gives CONTAINER, and a class
        // from any other package gives BUSY. The exact-name test must come before the prefix test,
        // because CrafterMenu also starts with net.minecraft. and would otherwise become
        // CONTAINER.
        String name = menu.getClass().getName();
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        if (name.startsWith("net.minecraft.")) return Activity.CONTAINER;
        return Activity.BUSY;
    }
}
