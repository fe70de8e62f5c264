/*
 * Builds the settings and hologram-ping key mappings, each starting unbound in the multiplayer
 * controls category; each call creates a new mapping.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Key mappings for opening the settings screen and for the hologram ping. */
public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    /** Hologram-ping binding; unbound by default. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Starts unbound, so the player must assign a key before the settings shortcut does anything.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }
}
