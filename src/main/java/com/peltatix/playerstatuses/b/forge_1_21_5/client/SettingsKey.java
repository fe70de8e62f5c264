/*
 * Builds the two KeyMappings for opening settings and for the holo ping, both unbound and listed
 * under the multiplayer category.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** Unbound vanilla KeyMappings for the settings screen and the holo ping. */
public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {}

    /**
     * InputConstants.UNKNOWN leaves the key unassigned until the player binds it; every call
     * returns a new mapping.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }

    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }
}
