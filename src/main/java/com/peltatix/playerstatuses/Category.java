/*
 * The groups that statuses are shown or hidden by. Each activity and flag belongs to one; the
 * settings hold one send and one show toggle per category, keyed by its id.
 */
package com.peltatix.playerstatuses;

import java.util.Locale;

/**
 * A group of statuses that a player can choose to send or to see.
 */
public enum Category {
	TYPING,
	INVENTORY,
	BLOCKS,
	READING,
	MENUS,
	OTHER_SCREENS,
	LOADING,
	AFK,
	UNFOCUSED,
	VOICE;

	/** The lowercase name, used in the settings keys send_&lt;id&gt; and show_&lt;id&gt;. */
	public String id() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	public String translationKey() {
		// For example, OTHER_SCREENS gives "gui.playerstatuses.category.other_screens".
		return "gui." + BuildInfo.MOD_ID + ".category." + this.id();
	}
}
