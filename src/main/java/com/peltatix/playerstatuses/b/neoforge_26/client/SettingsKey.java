/*
 * Two factories that each build a new KeyMapping, one for the settings key and one for the
 * hologram ping key. Calling either twice gives two distinct mappings that share one id.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/**
 * Construction of the mod's keybindings; both start unbound in the multiplayer category.
 */
public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";

    /**
     * Default-unbound key for hologram pings.
     */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        // The default key code comes from InputConstants.UNKNOWN, so the mapping fires only after
        // the player assigns a key.
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MULTIPLAYER);
    }
}
