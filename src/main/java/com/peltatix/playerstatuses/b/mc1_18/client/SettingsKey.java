/*
 * Creates the mod's two key mappings, for settings and for holo pings. Both share the multiplayer
 * category and the same default key.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/** The key mappings of the mod, both unbound by default. */
public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";

    /** Translation key of the holo ping key mapping. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Each call builds a new mapping object with the settings translation key. The holo ping
     * method below does the same with its own key.
     */
    public static class_304 create() {
        return new class_304(ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }

    public static class_304 createHoloPing() {
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }
}
