/*
 * Creates the two client key mappings, one for the settings screen and one for the holo ping. Both
 * are filed under the multiplayer category and start unbound.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Key mappings for the settings screen and the holo ping, unbound by default.
 */
public final class SettingsKey {
    /**
     * Used as the mapping's name, which KeyMapping also uses as its translation key.
     */
    public static final String ID = "key.playerstatuses.settings";

    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /** Creates the settings key mapping. */
    public static KeyMapping create() {
        // InputConstants.UNKNOWN gives the unbound key code, so nothing fires until the player
        // assigns a key.
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }

    /** Creates the holo ping key mapping. */
    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }
}
