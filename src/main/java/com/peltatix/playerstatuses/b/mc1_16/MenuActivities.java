/*
 * Classifies a player's open menu into an Activity by testing its type against fixed groups in
 * order and returning at the first hit. A menu that matches no group falls back to a check on its
 * runtime class name.
 */
package com.peltatix.playerstatuses.b.mc1_16;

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
 * Maps the open menu a player has into the activity they are working at, as
 * everyone else should see it.
 */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * A null menu yields NONE, and showInventory affects only the class_1723 case.
     */
    public static Activity of(class_1703 menu, boolean showInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // With showInventory false, this menu reports NONE, the same as having no menu open.
        if (menu instanceof class_1723) {
            return showInventory ? Activity.INVENTORY : Activity.NONE;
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
        // Menus unknown to this band are matched by their runtime class name.
        String name = menu.getClass().getName();
        // Compared by full name, so this matches only when the runtime class carries exactly this
        // name.
        if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        // Any other class under net.minecraft counts as CONTAINER, and anything outside it counts
        // as BUSY.
        if (name.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        return Activity.BUSY;
    }
}
