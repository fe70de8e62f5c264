/*
 * Classifies an open menu into an Activity by testing its runtime class against fixed groups in a
 * set order, then falling back on its class name. The first group that matches wins, so the order
 * of the checks decides the result for any class that would match more than one group. The
 * caller's flag decides only whether the player's own inventory menu reports an activity.
 */
package com.peltatix.playerstatuses.b.mc1_19;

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
 * Decides what a player who opened a menu is doing, from the open menu's class.
 * Matching by instanceof (not by display title) keeps it working in every locale.
 */
public final class MenuActivities {

	/**
	 * Static-only helper, so it is never instantiated.
	 */
	private MenuActivities() {}

	/**
	 * Maps an open menu's class to the player's activity. The player's own survival
	 * inventory counts only when {@code includePlayerInventory} is true; otherwise it
	 * maps to NONE.
	 */
	public static Activity of(class_1703 menu, boolean includePlayerInventory) {
		// No open menu gives NONE instead of failing on the instanceof checks below.
		if (menu == null) return Activity.NONE;
		// Checked before every group, so the flag alone decides the result for this menu: true
		// gives INVENTORY, false gives NONE.
		if (menu instanceof class_1723) {
			return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
		}
		if (menu instanceof class_1714 || menu instanceof class_3971 || menu instanceof class_1726
				|| menu instanceof class_3910 || menu instanceof class_4862) return Activity.CRAFTING;
		if (menu instanceof class_1707 || menu instanceof class_1733 || menu instanceof class_1722
				|| menu instanceof class_1716 || menu instanceof class_1724) return Activity.CONTAINER;
		if (menu instanceof class_1720 || menu instanceof class_1708) return Activity.FURNACE;
		if (menu instanceof class_1718 || menu instanceof class_1704) return Activity.ENCHANTING;
		if (menu instanceof class_1706 || menu instanceof class_3803) return Activity.ANVIL;
		if (menu instanceof class_1728) return Activity.TRADING;
		if (menu instanceof class_3916) return Activity.BOOK;
		// The crafter menu is matched by class name; any other vanilla menu counts as a
		// container, and only a menu from another mod falls through to BUSY.
		String type = menu.getClass().getName();
		// Needs an exact name match: a class with any other name, even a subclass, skips this line
		// and is judged by the prefix test below.
		if (type.equals("net.minecraft.world.inventory.CrafterMenu")) return Activity.CRAFTING;
		// Any class whose name starts with the prefix and missed every check above is counted as a
		// container; for example, a name beginning "net.minecraft.world.inventory." gives
		// CONTAINER, while a name in any other package reaches BUSY.
		if (type.startsWith("net.minecraft.")) return Activity.CONTAINER;
		return Activity.BUSY;
	}

}
