/*
 * Builds the mod's two KeyMappings, both unbound by default and placed in the multiplayer
 * category. Their IDs are public constants used as the mappings' names.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_5.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Key mappings for opening settings and sending a holo ping. */
public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    /**
     * Starts unbound through InputConstants.UNKNOWN, the same as createHoloPing, so no key does
     * anything until the player assigns one.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }

    /** Unbound by default. */
    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(),
                "key.categories.multiplayer");
    }
}
