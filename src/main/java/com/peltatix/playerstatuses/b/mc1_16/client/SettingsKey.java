/*
 * Builds the mod's two key mappings. Both use the same class_3675.field_16237 key code and the
 * "key.categories.multiplayer" category, and each call returns a new class_304.
 */
package com.peltatix.playerstatuses.b.mc1_16.client;

import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * Key mappings of the mod, both unbound by default, in the multiplayer controls category.
 */
public final class SettingsKey {
    /** Translation key for the settings key. */
    public static final String ID = "key.playerstatuses.settings";
    /** Translation key for the hologram ping key. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /** Creates the settings key. */
    public static class_304 create() {
        // Unbound by default: the user assigns one in Controls if desired.
        return new class_304(ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }

    /** Creates the hologram ping key (unbound by default). */
    public static class_304 createHoloPing() {
        // Identical to create() apart from the translation key.
        return new class_304(HOLO_PING_ID, class_3675.field_16237.method_1444(), "key.categories.multiplayer");
    }
}
