/*
 * Builds the key mappings for opening settings and for the holo ping; both are unbound by default
 * and filed under the multiplayer category.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class SettingsKey {
    public static final String ID = "key.playerstatuses.settings";
    /** Key for the holo-ping action. */
    public static final String HOLO_PING_ID = "key.playerstatuses.holo_ping";

    private SettingsKey() {
    }

    public static KeyMapping create() {
        // Each call builds a new KeyMapping; InputConstants.UNKNOWN leaves it unbound until the
        // player assigns a key.
        return new KeyMapping(ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }

    /** Holo-ping key, unbound by default, in the Multiplayer category beside the settings key. */
    public static KeyMapping createHoloPing() {
        return new KeyMapping(HOLO_PING_ID, InputConstants.UNKNOWN.getValue(), "key.categories.multiplayer");
    }
}
