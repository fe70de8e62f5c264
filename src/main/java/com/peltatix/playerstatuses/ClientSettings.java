/*
 * Declares every setting with its default, limits and file comment, then gathers them into KEYS
 * for SettingsFile. The send and show toggles are generated once per Category. outgoing and
 * incoming apply them to a PlayerStatus through its filter. Static initialization runs top to
 * bottom, so SEND, SHOW and KEYS must be declared above the static blocks that fill them, or those
 * blocks would hit null.
 */
package com.peltatix.playerstatuses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The settings of this player: what is sent, what is shown, and how statuses are drawn.
 */
public final class ClientSettings extends SettingsFile {

	public static final String FILE = BuildInfo.MOD_ID + ".properties";

	/**
	 * EnumMap iterates in Category declaration order, so KEYS receives the send keys in that
	 * order, then the show keys.
	 */
	private static final Map<Category, Key<Boolean>> SEND = new EnumMap<>(Category.class);
	private static final Map<Category, Key<Boolean>> SHOW = new EnumMap<>(Category.class);

	public static final Key<Integer> AFK_MINUTES = integer("afk_minutes", 3, 1, 60,
			"Minutes without input after which you count as AFK");

	public static final Key<Integer> ICON_SCALE = integer("icon_scale", 100, 50, 200,
			"Size of the icons above heads, in percent");

	public static final Key<Integer> VIEW_DISTANCE = integer("view_distance", 32, 4, 128,
			"Icons are drawn for players up to this many blocks away");

	public static final Key<Integer> OPACITY = integer("opacity", 90, 20, 100,
			"Opacity of the icons, in percent");

	public static final Key<Boolean> HIDE_WHEN_SNEAKING = bool("hide_when_sneaking", true,
			"Hide the icon of a player who is sneaking (invisible players never show one)");

	public static final Key<Boolean> SHOW_OWN = bool("show_own", false,
			"Show your own icon in third-person view");

	public static final Key<Boolean> TAB_LIST = bool("tab_list", true,
			"Show statuses and AFK time in the player list (Tab)");

	public static final Key<Boolean> ARM_POSES = bool("arm_poses", true,
			"Move the arms of players who type or have their inventory open");

	public static final Key<Boolean> HOLO_PROJECTIONS = bool("holo_projections", true,
			"Show interactive 3D holographic panels in front of nearby players");

	public static final Key<Integer> HOLO_DISTANCE = integer("holo_distance", 8, 4, 24,
			"Maximum distance in blocks at which overhead badges unfold into 3D holograms");

	public static final Key<Boolean> ALLOW_HOLO_PINGS = bool("allow_holo_pings", true,
			"Let nearby players ping slots in your open menus or nudge you while AFK");

	public static final Key<Boolean> HOLO_SOUND = bool("holo_sound", true,
			"Play a soft chime when someone pings a slot or calls you through your hologram");

	public static final Key<Boolean> SEND_PROJECTIONS = bool("send_projections", true,
			"Let nearby players see your live 3D holographic screen layout");

	public static final Key<Boolean> SEND_PROJECTION_SLOTS = bool("send_projection_slots", true,
			"Include anonymous slot silhouettes (empty/item/enchanted) in your 3D hologram");

	public static final Key<List<String>> IGNORED_SCREENS = list("ignored_screens",
			ScreenRules.DEFAULT_IGNORED,
			"Screens of other mods that never count as busy: class names or package prefixes, comma-separated\n"
					+ "(emote wheels and similar menus that you open while playing)");

	private static final List<Key<?>> KEYS = new ArrayList<>();

	static {
		for (Category category : Category.values()) {
			// Each category gets a key named "send_" plus its id, defaulting to true. Every
			// Category receives one, so send and sends never look up a missing key for a non-null
			// category.
			SEND.put(category, bool("send_" + category.id(), true,
					"Let other players see when you are: " + describe(category)));
		}
		for (Category category : Category.values()) {
			SHOW.put(category, bool("show_" + category.id(), true,
					"Show when other players are: " + describe(category)));
		}
	}

	static {
		KEYS.addAll(SEND.values());
		KEYS.addAll(SHOW.values());
		// The fixed settings are appended after all per-category toggles, in this listed order.
		KEYS.addAll(Arrays.asList(AFK_MINUTES, ICON_SCALE, VIEW_DISTANCE, OPACITY,
				HIDE_WHEN_SNEAKING, SHOW_OWN, TAB_LIST, ARM_POSES, HOLO_PROJECTIONS, HOLO_DISTANCE,
				ALLOW_HOLO_PINGS, HOLO_SOUND, SEND_PROJECTIONS, SEND_PROJECTION_SLOTS, IGNORED_SCREENS));
	}

	public ClientSettings() {
		// KEYS is complete here, because static initialization finishes before any constructor
		// runs.
		super("Player Statuses: your settings. The game reads this file when it starts and when you change\n"
				+ "the settings in game. Players see only what you allow here; the text you type is never sent.", KEYS);
	}

	public static Key<Boolean> send(Category category) {
		return SEND.get(category);
	}

	public static Key<Boolean> show(Category category) {
		return SHOW.get(category);
	}

	public boolean sends(Category category) {
		return this.get(SEND.get(category));
	}

	public boolean shows(Category category) {
		return this.get(SHOW.get(category));
	}

	/** Strips what this player does not want to send. */
	public PlayerStatus outgoing(PlayerStatus status) {
		// Passes sends as the per-category test to PlayerStatus.filter, so categories switched off
		// here are stripped from this player's own status.
		return status.filter(this::sends);
	}

	/** Strips what this player does not want to see. */
	public PlayerStatus incoming(PlayerStatus status) {
		// Passes shows as the test, applied to statuses received from others.
		return status.filter(this::shows);
	}

	private static String describe(Category category) {
		switch (category) {
			case TYPING: return "typing in chat";
			case INVENTORY: return "in the inventory";
			case BLOCKS: return "at a chest, crafting table, furnace, anvil or villager";
			case READING: return "reading a book, sign or map";
			case MENUS: return "in the pause menu or settings";
			case OTHER_SCREENS: return "in another mod's screen (busy)";
			case LOADING: return "loading another dimension";
			case AFK: return "AFK (no input for a while)";
			case UNFOCUSED: return "tabbed out (the game window is in the background)";
			case VOICE: return "with the microphone or sound off in Simple Voice Chat";
		}

		// Reached only for a category the switch does not list; its id is then used as the
		// description.
		return category.id();
	}
}
