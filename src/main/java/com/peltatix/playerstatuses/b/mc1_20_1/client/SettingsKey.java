/*
 * Builds the two key mappings, each from its translation key, a default key code and the
 * multiplayer category.
 */
package com.peltatix.playerstatuses.b.mc1_20_1.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    /**
     * Returns a new class_304 on every call, so repeated calls produce separate mappings that
     * share the same ID.
     */
    public static class_304 create() {
        return new class_304(ID, class_3675.field_16237.method_1444(),
                "key.categories.multiplayer");
    }

    /** Hologram ping key; unbound by default so the player can assign it. */
    public static class_304 createHoloPing() {
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(),
                "key.categories.multiplayer");
    }
}
