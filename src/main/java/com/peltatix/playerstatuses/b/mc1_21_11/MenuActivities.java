/*
 * Turns the client's open menu into a single Activity by testing its runtime type against fixed
 * groups in order and returning at the first match. A null menu gives NONE. A menu that matches no
 * group falls back to checks on its class name: one exact name gives CRAFTING, other
 * net.minecraft. classes give CONTAINER, and everything else gives BUSY.
 */
package com.peltatix.playerstatuses.b.mc1_21_11;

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

/** Maps the client's open menu onto a status activity. */
public final class MenuActivities {

    private MenuActivities() {}

    /**
     * includePlayerInventory only affects the class_1723 branch, and every other branch ignores
     * it. If a menu is an instance of types from more than one group, the group tested first
     * decides the result.
     */
    public static Activity of(class_1703 menu, boolean includePlayerInventory) {
        if (menu == null) return Activity.NONE;
        if (menu instanceof class_1723) {
            // The bare survival inventory - only drawn if the user wants it shown.
            return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
        }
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
        // CrafterMenu is matched by class name.
        String cls = menu.getClass().getName();
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
        // Any other vanilla menu reads as a generic container rather than "Busy".
        if (cls.startsWith("net.minecraft.")) return Activity.CONTAINER;
        // Reached only for menus whose class name does not start with net.minecraft., for example
        // a menu class in another package.
        return Activity.BUSY;
    }
}
