/*
 * Classifies a menu object into an Activity through a fixed chain of instanceof groups, where the
 * first group that matches wins, so moving a check changes the result for any class that matches
 * more than one group. Menus that match no group are classified by their runtime class name
 * instead.
 */
package com.peltatix.playerstatuses.b.mc1_19_4;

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

/** Maps a 1.19.4 {@link class_1703} screen handler to an {@link Activity}. */
public final class MenuActivities {

    private MenuActivities() {
    }

    /**
     * A null menu gives NONE. class_1723 is tested before every group, so it, and any subclass of
     * it, never reaches a later group and yields INVENTORY or NONE only.
     */
    public static Activity of(class_1703 menu, boolean includePlayerInventory) {
        if (menu == null) {
            return Activity.NONE;
        }
        // The player's own inventory only counts when asked for.
        if (menu instanceof class_1723) {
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
        // Fallback for menus outside every group: the exact name
        // "net.minecraft.world.inventory.CrafterMenu" gives CRAFTING, and any other name in the
        // "net.minecraft." package tree gives CONTAINER. Everything else gives BUSY, for example a
        // menu class from another mod's package.
        String cls = menu.getClass().getName();
        // Matched by its name string because no type for it is imported here; a class with a
        // different name falls through to the prefix check.
        if (cls.equals("net.minecraft.world.inventory.CrafterMenu")) {
            return Activity.CRAFTING;
        }
        if (cls.startsWith("net.minecraft.")) {
            return Activity.CONTAINER;
        }
        return Activity.BUSY;
    }
}
