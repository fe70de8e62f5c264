/*
 * Builds the settings and hologram ping key mappings, both in the multiplayer category, as a new
 * instance on every call.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * Key mappings for opening the settings and sending hologram pings; both
 * start unbound.
 */
public final class SettingsKey {
	public static final String ID = "key.playerstatuses.settings";
	public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

	private SettingsKey() {}

	/**
	 * Both factories pass the same key code and category; only the ID differs.
	 */
	public static class_304 create() {
		return new class_304(ID, class_3675.field_16237.method_1444(),
				"key.categories.multiplayer");
	}

	public static class_304 createHoloPing() {
		return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(),
				"key.categories.multiplayer");
	}
}
