/*
 * Maps each player activity to a fixed numeric id and a category, and turns received ids back into
 * constants. The static array is filled once from values(), so byId is a direct index lookup.
 * Translation keys come from the constant's name.
 */
package com.peltatix.playerstatuses;

import java.util.Locale;

/**
 * What a player is currently doing. Ids that are unknown to this version are read as BUSY.
 */
public enum Activity {

	/**
	 * NONE has a null category, so isTyping and isScreen are both false for it.
	 */
	NONE(0, null),

	CHAT(1, Category.TYPING),
	TYPING(2, Category.TYPING),
	COMMAND(3, Category.TYPING),

	INVENTORY(10, Category.INVENTORY),
	CRAFTING(11, Category.BLOCKS),
	CONTAINER(12, Category.BLOCKS),
	FURNACE(13, Category.BLOCKS),
	ENCHANTING(14, Category.BLOCKS),
	ANVIL(15, Category.BLOCKS),
	TRADING(16, Category.BLOCKS),

	BOOK(20, Category.READING),
	SIGN(21, Category.READING),
	MAP(22, Category.READING),

	PAUSE(30, Category.MENUS),
	SETTINGS(31, Category.MENUS),
	ADVANCEMENTS(32, Category.MENUS),

	BUSY(40, Category.OTHER_SCREENS),
	LOADING(50, Category.LOADING);

	/**
	 * Ids index this array directly, so each id must be unique and within 0..255. A duplicate id
	 * would overwrite the earlier constant.
	 */
	private static final Activity[] BY_ID = new Activity[256];

	static {
		for (Activity activity : values()) BY_ID[activity.id] = activity;
	}

	private final int id;
	private final Category category;

	Activity(int id, Category category) {
		this.id = id;
		this.category = category;
	}

	public int id() {
		return this.id;
	}

	public Category category() {
		return this.category;
	}

	/** The lowercase name, used for the translation key. */
	public String key() {
		return this.name().toLowerCase(Locale.ROOT);
	}

	public String translationKey() {
		// For example, ANVIL gives "gui.playerstatuses.activity.anvil".
		return "gui." + BuildInfo.MOD_ID + ".activity." + this.key();
	}

	/** Whether this activity belongs to the typing category. */
	public boolean isTyping() {
		return this.category == Category.TYPING;
	}

	/** Whether this activity is an open screen, neither typing nor loading. */
	public boolean isScreen() {
		return this.category != null && this.category != Category.TYPING && this.category != Category.LOADING;
	}

	public static Activity byId(int id) {
		// byId(10) gives INVENTORY. byId(5) hits an unused slot and gives BUSY. byId(-1) and
		// byId(300) are out of range and also give BUSY.
		return id >= 0 && id < BY_ID.length && BY_ID[id] != null ? BY_ID[id] : Activity.BUSY;
	}
}
