/*
 * Builds the key mappings for opening settings and for sending holo pings; both start with no key
 * bound and are listed under the multiplayer key category.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {

    public static final String ID = "key.playerstatuses.settings";

    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    /**
     * Each call constructs a new mapping.
     */
    public static KeyMapping create() {
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }

    /** Unbound by default. */
    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }
}
