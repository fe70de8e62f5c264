/*
 * Builds the client's two key mappings, the settings key and the hologram ping key, both in the
 * multiplayer category and unbound by default, using the IDs below as their translation keys.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
    /** Translation key of the settings key mapping. */
    public static final String ID = "key.playerstatuses.settings";

    /** Translation key of the hologram ping key mapping. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        // Unbound by default.
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }

    /**
     * Same category and default as create(); only the translation key differs.
     */
    public static KeyMapping createHoloPing() {
        // Unbound by default.
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(),
                KeyMapping.Category.MULTIPLAYER);
    }
}
