/*
 * Maps an open menu to an Activity by testing its runtime class against fixed groups of menu
 * types, where the first matching group wins. If no listed type matches, it falls back to the
 * class name: one exact name counts as crafting, any other class under net.minecraft. counts as a
 * container, and anything else counts as busy.
 */
package com.peltatix.playerstatuses.b.mc1_21_10;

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

	private MenuActivities() {
	}

	/**
	 * The activity a player gets while the given menu is open. A null menu means
	 * nothing is open.
	 */
	public static Activity of(class_1703 menu, boolean includePlayerInventory) {
		if (menu == null) {
			return Activity.NONE;
		}
		// Only class_1723 depends on includePlayerInventory, and with false it reports NONE, the
		// same as having nothing open.
		if (menu instanceof class_1723) {
			return includePlayerInventory ? Activity.INVENTORY : Activity.NONE;
		}
		// The first matching branch decides, so if a class extends more than one listed type,
		// moving a group up or down changes its result.
		if (menu instanceof class_1714 || menu instanceof class_3971 || menu instanceof class_1726 || menu instanceof class_3910 || menu instanceof class_4862) {
			return Activity.CRAFTING;
		}
		if (menu instanceof class_1707 || menu instanceof class_1733 || menu instanceof class_1722 || menu instanceof class_1716 || menu instanceof class_1724) {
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
		// getName returns the binary name, so a nested class here would show '$' rather than '.'
		// and would not equal the crafter string.
		String name = menu.getClass().getName();
		if (name.equals("net.minecraft.world.inventory.CrafterMenu")) {
			return Activity.CRAFTING;
		}
		// Any other vanilla (net.minecraft.*) container is a generic container
		// menu; a mod's bespoke screen is just "Busy".
		return name.startsWith("net.minecraft.") ? Activity.CONTAINER : Activity.BUSY;
	}

}
